package dev.syvanex.zvonilka.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.RemoteInput

import dev.syvanex.zvonilka.app.ZvonilkaApp
import dev.syvanex.zvonilka.client.core.api.ChatId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles notification actions **without opening the app**: a quick
 * reply (sent through the client's chats API) and "mark read". Performed on the shared
 * client, then the receiver finishes via `goAsync()`.
 */
class MessageActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a chat id there is nothing to reply to or mark read.
        val chatId = intent.getStringExtra(MessageNotifier.EXTRA_CHAT) ?: return
        val container = (context.applicationContext as ZvonilkaApp).container
        val remote = RemoteInput.getResultsFromIntent(intent)
        val reply = remote?.getCharSequence(MessageNotifier.KEY_REPLY)?.toString()?.trim()
        // goAsync keeps the broadcast alive after onReceive returns. finish() must run on every
        // path, which is why it sits in finally.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                container.client.awaitReady()
                val chat = ChatId(chatId)
                when (intent.action) {
                    // A blank or whitespace-only reply sends nothing, but the chat is still marked
                    // read below.
                    MessageNotifier.ACTION_REPLY -> if (!reply.isNullOrEmpty()) container.client.chats.sendText(chat, reply)
                }
                // Both actions end here: a reply also marks the chat read and dismisses its
                // notification.
                container.client.chats.markRead(chat)
                container.messages.cancel(chatId) // dismiss the (now-handled) notification
            } finally {
                pending.finish()
            }
        }
    }
}
