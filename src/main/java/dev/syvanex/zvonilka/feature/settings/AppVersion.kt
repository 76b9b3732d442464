package dev.syvanex.zvonilka.feature.settings

/**
 * A null build date means unknown, not zero; epoch zero is a real timestamp.
 */
data class AppVersion(
    val name: String,
    val code: Int,
    /** Epoch-ms of the build, or null when unknown. */
    val buildDateMs: Long? = null,
)
