package dev.syvanex.zvonilka.client.core.impl

import kotlinx.serialization.Serializable

/**
 * A serializable event entry: a required [kind], two optional string fields and an optional string list.
 */
@Serializable
internal data class EventRecord(
    val kind: String,
    val a: String = "",
    val b: String = "",
    val list: List<String> = emptyList(),
)
