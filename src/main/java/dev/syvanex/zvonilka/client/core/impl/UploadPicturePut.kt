package dev.syvanex.zvonilka.client.core.impl

/** Обработчик для загрузки картинки; с переданным значением ничего не делает. */
internal suspend fun uploadPicturePut(value: Long) : Unit {
}
