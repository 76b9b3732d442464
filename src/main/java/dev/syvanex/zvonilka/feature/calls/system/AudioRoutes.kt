package dev.syvanex.zvonilka.feature.calls.system

import androidx.core.telecom.CallEndpointCompat

/** Куда может уйти звук звонка: [current] - выбранный путь, [available] - все доступные. */
data class AudioRoutes(val current: AudioRoute? = null, val available: List<AudioRoute> = emptyList()) {
    /** Звук в динамике-наушнике: на это смотрит датчик приближения. */
    val onEarpiece: Boolean get() = current?.kind == AudioRoute.Kind.EARPIECE
}

/** Один путь звука; [endpoint] - он же у системы. */
data class AudioRoute(val kind: Kind, val name: String, internal val endpoint: CallEndpointCompat) {
    enum class Kind { EARPIECE, SPEAKER, BLUETOOTH, WIRED }

    internal companion object {
        fun of(endpoint: CallEndpointCompat) = AudioRoute(
            when (endpoint.type) {
                CallEndpointCompat.TYPE_SPEAKER -> Kind.SPEAKER
                CallEndpointCompat.TYPE_BLUETOOTH -> Kind.BLUETOOTH
                CallEndpointCompat.TYPE_WIRED_HEADSET -> Kind.WIRED
                else -> Kind.EARPIECE
            },
            endpoint.name.toString(),
            endpoint,
        )
    }
}
