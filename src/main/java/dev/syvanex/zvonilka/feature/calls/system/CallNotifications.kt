package dev.syvanex.zvonilka.feature.calls.system

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import dev.syvanex.zvonilka.client.core.api.CallPeer
import dev.syvanex.zvonilka.feature.calls.R
import dev.syvanex.zvonilka.feature.calls.engine.ActiveCallState
import dev.syvanex.zvonilka.feature.calls.ui.CallActivity

/** Уведомления звонков: входящий, идущий, пропущенный, не удавшийся. */
object CallNotifications {
    const val CHANNEL_INCOMING = "calls_incoming"
    const val CHANNEL_ONGOING = "calls_ongoing"
    const val CHANNEL_MISSED = "calls_missed"
    const val ONGOING_ID = 3001
    private const val FAILED_ID = 3002

    fun ensureChannels(context: Context) {
        val nm = NotificationManagerCompat.from(context)
        nm.createNotificationChannelsCompat(
            listOf(
                NotificationChannelCompat.Builder(CHANNEL_INCOMING, NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName(context.getString(R.string.calls_channel_incoming)).build(),
                NotificationChannelCompat.Builder(CHANNEL_ONGOING, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName(context.getString(R.string.calls_channel_ongoing)).build(),
                NotificationChannelCompat.Builder(CHANNEL_MISSED, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(context.getString(R.string.calls_channel_missed)).build(),
            ),
        )
    }

    /** Входящий: полноэкранно открывает экран звонка. */
    fun incoming(context: Context, title: String, video: Boolean): Notification =
        NotificationCompat.Builder(context, CHANNEL_INCOMING)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(title)
            .setContentText(context.getString(if (video) R.string.calls_incoming_video else R.string.calls_incoming_audio))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(openCall(context))
            .setFullScreenIntent(openCall(context), true)
            .build()

    /** Идущий звонок: держит [CallService] на переднем плане. */
    fun ongoing(context: Context, title: String): Notification =
        NotificationCompat.Builder(context, CHANNEL_ONGOING)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(title)
            .setContentText(context.getString(R.string.calls_ongoing))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(openCall(context))
            .build()

    /** Пропущенный звонок от [peer]; один на собеседника, новый заменяет старый. */
    fun missed(context: Context, peer: CallPeer, video: Boolean, atMs: Long) = post(
        context,
        peer.userId.hashCode(),
        NotificationCompat.Builder(context, CHANNEL_MISSED)
            .setSmallIcon(android.R.drawable.sym_call_missed)
            .setContentTitle(context.getString(if (video) R.string.calls_missed_video else R.string.calls_missed_audio))
            .setContentText(peer.nickname)
            .setWhen(atMs)
            .setShowWhen(true)
            .setAutoCancel(true)
            .build(),
    )

    /** Звонок не удался (сбой соединения или сервера). */
    fun postEndedError(context: Context, call: ActiveCallState) = post(
        context,
        FAILED_ID,
        NotificationCompat.Builder(context, CHANNEL_MISSED)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(context.getString(R.string.calls_failed))
            .setContentText(call.participants.joinToString(", ") { it.peer.nickname })
            .setAutoCancel(true)
            .build(),
    )

    private fun post(context: Context, id: Int, notification: Notification) {
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
            // Нет POST_NOTIFICATIONS: показывать некуда.
        }
    }

    private fun openCall(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
