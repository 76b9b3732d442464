package dev.syvanex.zvonilka.app.push

/**
 * Решение «держать резервный канал нужно?» и защита от гонок внутри процесса.
 * start/stop/running передаются снаружи.
 */
class FallbackKeeper(private val start: () -> Unit, private val stop: () -> Unit, private val running: () -> Boolean) {
    private var wanted = false

    @Synchronized
    fun set(wanted: Boolean) {
        // Stored before acting so a later ensure call sees the latest wish; synchronization keeps
        // set and ensure from interleaving.
        this.wanted = wanted
        if (wanted) ensure() else stop()
    }

    /** Идемпотентно: поднимает канал, только если он нужен и ещё не запущен. */
    @Synchronized
    fun ensure() {
        // Checking running avoids a second start when the service is already up.
        if (wanted && !running()) start()
    }
}
