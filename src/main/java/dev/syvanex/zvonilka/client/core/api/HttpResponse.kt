package dev.syvanex.zvonilka.client.core.api

/** A response read whole, the counterpart of [HttpStream]. */
class HttpResponse(val status: Int, val headers: Map<String, String>, val body: ByteArray)
