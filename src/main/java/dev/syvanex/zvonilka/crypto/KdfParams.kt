package dev.syvanex.zvonilka.crypto

/**
 * Параметры KDF для получения ключа шифрования бэкапа из пароля (Argon2id).
 *
 * Хранятся в заголовке файла и у каждого файла свои: так можно поправить
 * дефолт без миграции старых бэкапов.
 */
class KdfParams(
    val memoryKiB: Int,
    val iterations: Int,
    val parallelism: Int,
) {
    companion object {
        /**
         * Changing these values affects only new backups. Older files carry their own parameters.
         */
        val DEFAULT: KdfParams = KdfParams(
            memoryKiB = 65_536, // 64 МБ.
            iterations = 3,
            parallelism = 1,
        )
    }
}
