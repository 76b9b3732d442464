package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.json.Json

/** The wire format of every REST body and socket frame. */
val protocolJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
