package dev.syvanex.zvonilka.crypto

/** Запечатанное сообщение: один шифротекст, по ключу на устройство-адресат. */
class SealedPayload(
    val ciphertext: ByteArray,
    val signature: ByteArray,
    val keys: List<WrappedKey> = emptyList(),
) {
    /**
     * Returns null when no key is wrapped for this device; with duplicate ids, the first one wins.
     */
    fun keyFor(deviceId: String): ByteArray? =
        keys.find { it.deviceId == deviceId }?.wrapped
}
