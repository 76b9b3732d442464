package dev.syvanex.zvonilka.feature.media

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import dev.syvanex.zvonilka.protocol.Limits
import dev.syvanex.zvonilka.protocol.MediaKind

/**
 * Decides whether incoming attachments are fetched automatically.
 *
 * Auto-download: Wi-Fi/Ethernet — всё до [wifiMaxBytes]; мобильная сеть —
 * только фото до [mobilePhotoMaxBytes]; без сети — ничего.
 *
 * Чистая функция [shouldAutoDownload] — вся логика без контекста/сети;
 * обёртка с [Context] лишь сводит ConnectivityManager к [NetworkKind].
 */
object AutoDownloadPolicy {
    private const val wifiMaxBytes: Long = Limits.AUTO_DOWNLOAD_WIFI_MAX_BYTES
    private const val mobilePhotoMaxBytes: Long = Limits.AUTO_DOWNLOAD_PHOTO_MAX_BYTES

    fun shouldAutoDownload(
        kind: MediaKind,
        sizeBytes: Long,
        network: NetworkKind,
    ): Boolean =
        when (network) {
            // Covers both no network at all and a network without internet capability.
            NetworkKind.NONE -> false
            // The photo clause can never add a case: a photo at most 5 MB already passes the 50 MB
            // check.
            NetworkKind.WIFI -> sizeBytes <= wifiMaxBytes || (kind == MediaKind.PHOTO && sizeBytes <= mobilePhotoMaxBytes)
            // Videos, files and any other non-photo kind are never fetched on mobile, whatever
            // their size.
            NetworkKind.MOBILE -> kind == MediaKind.PHOTO && sizeBytes <= mobilePhotoMaxBytes
        }

    /** Текущий тип сети; без активной сети с доступом в интернет — [NetworkKind.NONE]. */
    fun currentNetwork(context: Context): NetworkKind {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return NetworkKind.NONE
        // A null active network yields null capabilities here, so that case also maps to NONE.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return NetworkKind.NONE
        // A connected network without internet access (for example a local-only Wi-Fi) downloads
        // nothing.
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return NetworkKind.NONE
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkKind.WIFI
            // Ethernet is treated as unmetered, getting the same limits as Wi-Fi.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkKind.WIFI
            else -> NetworkKind.MOBILE
        }
    }

    /**
     * Reads the network at call time; the result can change between calls for the same attachment.
     */
    fun shouldAutoDownload(
        context: Context,
        kind: MediaKind,
        sizeBytes: Long,
    ): Boolean = shouldAutoDownload(kind, sizeBytes, currentNetwork(context))
}
