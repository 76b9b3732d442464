package dev.syvanex.zvonilka.feature.calls.system

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import dev.syvanex.zvonilka.feature.calls.CallsHost
import dev.syvanex.zvonilka.feature.calls.engine.CallPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Служба переднего плана на время звонка: держит процесс, микрофон и камеру. Пока звонит - показывает
 * входящий, потом - идущий звонок; [stop] - когда звонок закончен.
 */
class CallService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (started) return START_NOT_STICKY
        started = true
        val calls = (application as? CallsHost)?.callsDeps?.controller
        show(title = "", ringing = false, video = false)
        if (calls != null) scope.launch {
            calls.activeCall.collect { call ->
                if (call == null || call.isOver) return@collect
                show(call.participants.joinToString(", ") { it.peer.nickname }, call.phase == CallPhase.Ringing, call.video)
            }
        }
        return START_NOT_STICKY
    }

    private fun show(title: String, ringing: Boolean, video: Boolean) {
        val notification = if (ringing) {
            CallNotifications.incoming(this, title, video)
        } else {
            CallNotifications.ongoing(this, title)
        }
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
        ServiceCompat.startForeground(this, CallNotifications.ONGOING_ID, notification, type)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, CallService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
