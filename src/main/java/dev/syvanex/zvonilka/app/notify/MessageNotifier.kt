package dev.syvanex.zvonilka.app.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

import dev.syvanex.zvonilka.app.MainActivity
import dev.syvanex.zvonilka.app.R
import dev.syvanex.zvonilka.client.core.api.ClientEvent

import kotlin.collections.ArrayDeque

/**
 * Posts **framework** message notifications.
 *
 * Per-chat conversation: a `MessagingStyle` (history of the chat's last lines), a
 * quick-reply action (inline `RemoteInput`) and a mark-read action, all handled by
 * [MessageActionReceiver] without opening the app. Notifications share one group.
 * The whole lock-screen policy is [NotificationPolicy]. Only `NewMessage` events
 * are notified.
 */
class MessageNotifier(private val context: Context) {

    /** Ensure the message channel exists. */
    fun ensureChannel() {
        // Without a notification manager there is no channel to create.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists does not reset the importance the user chose, so
        // this can run on every start.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.notif_channel_messages), NotificationManager.IMPORTANCE_HIGH),
        )
    }

    /** Show (or update) the notification for [event], carrying the chat's recent history; [showText] decides whether the message text is shown. */
    fun show(event: ClientEvent.NewMessage, showText: Boolean) {
        // Android 13+ runtime permission gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return

        val hidden = context.getString(R.string.notif_hidden_text)
        val alert = NotificationPolicy.message(event, showText, hidden)
        val chatId = event.chatId.value

        // Rolling per-chat history, appended and capped to the recent lines.
        val lines: List<Pair<String, String>> = synchronized(history) {
            // The history map is only touched inside synchronized(history).
            val q = history.getOrPut(chatId) { ArrayDeque() }
            q.addLast(alert.sender to alert.text)
            // With MAX_LINES = 6, the seventh message drops the oldest line.
            while (q.size > MAX_LINES) q.removeFirst()
            // This takes a copy so the style is built outside the lock.
            q.toList()
        }

        val me = Person.Builder().setName(context.getString(R.string.notif_me)).build()
        val style = NotificationCompat.MessagingStyle(me)
            .setGroupConversation(event.chatId.isGroup)
            .setConversationTitle(if (event.chatId.isGroup) alert.title else null)
        // Every line gets the same timestamp, so the lines keep their insertion order.
        val now = System.currentTimeMillis()
        for ((sender, text) in lines) {
            style.addMessage(text, now, Person.Builder().setName(sender).build())
        }

        // Offsets 0, 1 and 2 give each of the chat's three PendingIntents its own request code.
        val rc = chatId.hashCode()
        val reply = NotificationCompat.Action.Builder(
            0, context.getString(R.string.notif_reply),
            PendingIntent.getBroadcast(
                context, rc, actionIntent(ACTION_REPLY, chatId),
                // FLAG_MUTABLE: the reply `Intent` is filled in with the RemoteInput at fire time.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            ),
        )
            .addRemoteInput(
                RemoteInput.Builder(KEY_REPLY).setLabel(context.getString(R.string.notif_reply_hint)).build(),
            )
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setAllowGeneratedReplies(false)
            .build()

        // This one is immutable, since nothing is filled into this intent when it fires.
        val read = NotificationCompat.Action.Builder(
            0, context.getString(R.string.notif_mark_read),
            PendingIntent.getBroadcast(
                context, rc + 1, actionIntent(ACTION_READ, chatId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        ).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ).build()

        val contentIntent = PendingIntent.getActivity(
            context, rc + 2, MainActivity.openChatIntent(context, chatId), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(dev.syvanex.zvonilka.core.ui.R.drawable.zv_logo_mark)
            .setColor(ACCENT)
            .setStyle(style)
            .setContentTitle(alert.title)
            .setContentText(alert.text)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSilent(!alert.sound)
            .setAutoCancel(true)
            .setGroup(GROUP)
            .setContentIntent(contentIntent)
            .addAction(reply)
            .addAction(read)

        // The chat id plus the fixed ID form one notification per chat, so a new message replaces
        // the previous one. cancel() uses the same pair.
        NotificationManagerCompat.from(context).notify(chatId, ID, builder.build())
    }

    /** Dismiss a chat's notification (after a mark-read) and drop its local history. */
    fun cancel(chatId: String) {
        // Dropping the history makes the next notification for this chat start from one line.
        synchronized(history) { history.remove(chatId) }
        NotificationManagerCompat.from(context).cancel(chatId, ID)
    }

    private fun actionIntent(action: String, chatId: String): Intent =
        Intent(context, MessageActionReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_CHAT, chatId)

    // per-chat (sender, text) history for the MessagingStyle.
    private val history = HashMap<String, ArrayDeque<Pair<String, String>>>()

    companion object {
        const val CHANNEL = "messages"
        const val ACTION_REPLY = "dev.syvanex.zvonilka.REPLY"
        const val ACTION_READ = "dev.syvanex.zvonilka.READ"
        const val EXTRA_CHAT = "chat"
        const val KEY_REPLY = "reply"
        private const val GROUP = "messages"
        private const val ID = 4100
        private const val MAX_LINES = 6
        // An ARGB value above Int.MAX_VALUE; toInt keeps the bits and yields a negative Int.
        const val ACCENT = 0xFF2F64E0.toInt()
    }
}
