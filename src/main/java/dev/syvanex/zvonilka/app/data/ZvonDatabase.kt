package dev.syvanex.zvonilka.app.data

/**
 * Columns selected for feed rows; FeedPagingSource reads them by position, so this order is part
 * of its contract.
 */
private const val MESSAGE_COLUMNS: String =
  "id, chatId, authorUserId, outgoing, serverTs, localTs, status, kind, text, body, replyTo, forwardedFrom, edited"

// unsent messages (null serverTs) come first, then newest by server time, then by local time
private const val FEED_ORDER: String =
  "(serverTs IS NULL) DESC, serverTs DESC, localTs DESC"
