package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.protocol.Delivery
import kotlinx.serialization.Serializable

/**
 * Запись разовой задачи: вид [kind], опциональный [payload] (текст сообщения и т.п.),
 * способ доставки [delivery] и необязательный список адресатов [to].
 */
@Serializable
internal data class JobRecord(
    val kind: String,
    val payload: String? = null,
    val delivery: Delivery = Delivery.MESSAGE,
    val to: List<String>? = null,
)
