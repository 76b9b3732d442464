package dev.syvanex.zvonilka.crypto

/** Ключ сообщения, запечатанный под одно устройство-адресат. */
class WrappedKey(val deviceId: String, val wrapped: ByteArray)
