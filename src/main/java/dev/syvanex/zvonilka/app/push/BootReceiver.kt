/*
 * When the broadcast arrives, a background coroutine waits until the container's client is ready,
 * then passes the container's fallbackWanted() result to its fallback setter.
 */
package dev.syvanex.zvonilka.app.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.syvanex.zvonilka.app.ZvonilkaApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as ZvonilkaApp
        val container = app.container
        // goAsync keeps the broadcast alive after onReceive returns, and finish in the finally
        // block releases it even if awaiting or setting throws.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                container.client.awaitReady()
                container.fallback.set(container.fallbackWanted())
            } finally {
                pending.finish()
            }
        }
    }
}
