/*
 * Runs a foreground service that shows a minimal-priority ongoing notification while it is up. Its
 * companion gives other code helpers to create the notification channel, start and stop the
 * service, and read whether it runs. onStartCommand creates the channel before calling
 * startForeground, because the notification needs an existing channel. The running flag is set
 * there and cleared in onDestroy.
 */
package dev.syvanex.zvonilka.app.push

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import dev.syvanex.zvonilka.app.MainActivity
import dev.syvanex.zvonilka.app.R
import dev.syvanex.zvonilka.app.notify.MessageNotifier

/**
 * Foreground-сервис резервного канала доставки пушей.
 */
class FallbackService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel(this)
        // On Android 14 and newer a foreground service type must be passed, so remote messaging is
        // used there, and 0 on older versions.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING else 0
        ServiceCompat.startForeground(this, ID, notification(this), type)
        running = true
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        private const val ID = 4200
        private const val CHANNEL = "fallback"
        /** Запущен ли сервис; выставляется самим сервисом. */
        @Volatile var running = false
            private set

        fun ensureChannel(context: Context) {
            val m = context.getSystemService(NotificationManager::class.java) ?: return
            // Creating a channel with an existing id updates it instead of adding a duplicate, so
            // calling this on every start is harmless.
            m.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.notif_channel_fallback), NotificationManager.IMPORTANCE_MIN),
            )
        }

        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(context, Intent(context, FallbackService::class.java))
            } catch (e: IllegalStateException) {
                // Android 12+ запрещает стартовать foreground-сервис из фона — запуск
                // откладывается, остальные ошибки пробрасываются.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || e !is ForegroundServiceStartNotAllowedException) throw e
                // When the start is refused, the service does not run and running stays false, so
                // a later call can try again.
                Log.w(TAG, "резервный канал отложен", e)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FallbackService::class.java))
        }

        private fun notification(context: Context): Notification =
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(dev.syvanex.zvonilka.core.ui.R.drawable.zv_logo_mark)
                .setColor(MessageNotifier.ACCENT)
                .setContentTitle(context.getString(R.string.notif_fallback_title))
                .setContentText(context.getString(R.string.notif_fallback_text))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(PendingIntent.getActivity(context, ID, MainActivity.launchIntent(context), PendingIntent.FLAG_IMMUTABLE))
                .build()
    }
}
