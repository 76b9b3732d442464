/*
 * Both fields have defaults, so ClientConfig() can be built with no arguments.
 */
package dev.syvanex.zvonilka.client.core.api

data class ClientConfig(
    val baseUrl: String = "https://messenger.example",
    val appVersionCode: Int = 0,
)
