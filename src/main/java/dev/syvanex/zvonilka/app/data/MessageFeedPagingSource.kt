/*
 * Loads pages of a chat's message feed for Paging. LimitOffsetPagingSource makes a limit/offset
 * query for each page and passes it to convertRows, which runs it and turns each result row into a
 * StoredMessage. Rows are read by position, not by column name, so the query must select
 * MESSAGE_COLUMNS in exactly that order. The tables handed to the base class are the ones it
 * watches, so a change to them invalidates the loaded pages.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import dev.syvanex.zvonilka.client.core.api.StoredMessage

/**
 * A chat's feed as offset pages via [LimitOffsetPagingSource]; each page is read in a
 * read-only connection outside a transaction and mapped to [StoredMessage] rows.
 */
internal class MessageFeedPagingSource(
    rawQuery: RoomRawQuery,
    private val storeDao: StoreDao_Impl,
    db: RoomDatabase,
    vararg tables: String,
) : LimitOffsetPagingSource<StoredMessage>(rawQuery, db, *tables) {

    /**
     * Returns the rows the query yields, in the order the query gives them, so the page keeps
     * FEED_ORDER when the query sorts by it.
     */
    override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<StoredMessage> {
        val _rows: List<StoredMessage> = performSuspending(
            db,
            true,
            false,
            { _connection ->
                val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
                // Applies the bindings carried by limitOffsetQuery before stepping; without this
                // the statement's placeholders stay unbound.
                limitOffsetQuery.getBindingFunction().invoke(_stmt)
                // the query selects MESSAGE_COLUMNS in this order
                val _columnIndexOfId: Int = 0
                val _columnIndexOfChatId: Int = 1
                val _columnIndexOfAuthorUserId: Int = 2
                val _columnIndexOfOutgoing: Int = 3
                val _columnIndexOfServerTs: Int = 4
                val _columnIndexOfLocalTs: Int = 5
                val _columnIndexOfStatus: Int = 6
                val _columnIndexOfKind: Int = 7
                val _columnIndexOfText: Int = 8
                val _columnIndexOfBody: Int = 9
                val _columnIndexOfReplyTo: Int = 10
                val _columnIndexOfForwardedFrom: Int = 11
                // Index 12 is the last of the thirteen MESSAGE_COLUMNS; textKey, which the
                // messages table stores, is not selected and so is never read here.
                val _columnIndexOfEdited: Int = 12
                // The finally block closes the statement even if reading a row throws.
                try {
                    val _result: MutableList<StoredMessage> = mutableListOf()
                    while (_stmt.step()) {
                        val _item: StoredMessage
                        val _tmpId: String
                        _tmpId = _stmt.getText(_columnIndexOfId)
                        val _tmpChatId: String
                        _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                        // Nullable columns are checked with isNull first, so an SQL NULL becomes a
                        // Kotlin null instead of being read as text.
                        val _tmpAuthorUserId: String?
                        if (_stmt.isNull(_columnIndexOfAuthorUserId)) {
                            _tmpAuthorUserId = null
                        } else {
                            _tmpAuthorUserId = _stmt.getText(_columnIndexOfAuthorUserId)
                        }
                        val _tmpOutgoing: Boolean
                        val _tmp: Int
                        // Booleans are stored as integers, and any nonzero value reads as true: 1
                        // gives true and 0 gives false.
                        _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
                        _tmpOutgoing = _tmp != 0
                        val _tmpServerTs: Long?
                        if (_stmt.isNull(_columnIndexOfServerTs)) {
                            _tmpServerTs = null
                        } else {
                            _tmpServerTs = _stmt.getLong(_columnIndexOfServerTs)
                        }
                        val _tmpLocalTs: Long
                        _tmpLocalTs = _stmt.getLong(_columnIndexOfLocalTs)
                        val _tmpStatus: String
                        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                        val _tmpKind: String
                        _tmpKind = _stmt.getText(_columnIndexOfKind)
                        val _tmpText: String?
                        if (_stmt.isNull(_columnIndexOfText)) {
                            _tmpText = null
                        } else {
                            _tmpText = _stmt.getText(_columnIndexOfText)
                        }
                        val _tmpBody: String
                        // body, status, kind, id and chatId are read without a null check, so
                        // these columns are expected to hold values.
                        _tmpBody = _stmt.getText(_columnIndexOfBody)
                        val _tmpReplyTo: String?
                        if (_stmt.isNull(_columnIndexOfReplyTo)) {
                            _tmpReplyTo = null
                        } else {
                            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
                        }
                        val _tmpForwardedFrom: String?
                        if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
                            _tmpForwardedFrom = null
                        } else {
                            _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
                        }
                        val _tmpEdited: Boolean
                        val _tmp_1: Int
                        // edited uses the same encoding as outgoing, with nonzero meaning true.
                        _tmp_1 = _stmt.getLong(_columnIndexOfEdited).toInt()
                        _tmpEdited = _tmp_1 != 0
                        _item =
                                StoredMessage(_tmpId,_tmpChatId,_tmpAuthorUserId,_tmpOutgoing,_tmpServerTs,_tmpLocalTs,_tmpStatus,_tmpKind,_tmpText,_tmpBody,_tmpReplyTo,_tmpForwardedFrom,_tmpEdited)
                        _result.add(_item)
                    }
                    _result
                } finally {
                    _stmt.close()
                }
            },
        )
        return _rows
    }
}
