package dev.syvanex.zvonilka.feature.calls.system

import android.content.Context
import android.os.PowerManager

/** Гасит экран у уха. [acquire]/[release] можно звать сколько угодно раз подряд. */
class ProximityLock(context: Context) {
    private val lock: PowerManager.WakeLock? = context.getSystemService(PowerManager::class.java)
        ?.takeIf { it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) }
        ?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "zvonilka:proximity")

    fun acquire() {
        lock?.takeIf { !it.isHeld }?.acquire(MAX_MS)
    }

    fun release() {
        lock?.takeIf { it.isHeld }?.release()
    }

    private companion object {
        /** Страховка: замок не держится дольше звонка разумной длины. */
        const val MAX_MS = 4 * 60 * 60 * 1000L
    }
}
