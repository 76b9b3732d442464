package dev.syvanex.zvonilka.client.core.api

/** HTTP verbs. */
enum class HttpMethod { GET, POST, PUT, DELETE, HEAD }
