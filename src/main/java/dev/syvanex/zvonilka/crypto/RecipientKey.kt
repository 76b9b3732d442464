package dev.syvanex.zvonilka.crypto

/** Получатель, которому запечатывают сообщение. */
class RecipientKey(val deviceId: String, val identity: PublicIdentity)
