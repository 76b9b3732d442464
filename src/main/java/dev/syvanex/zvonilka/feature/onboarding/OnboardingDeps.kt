package dev.syvanex.zvonilka.feature.onboarding

import android.content.Context
import android.net.Uri
import dev.syvanex.zvonilka.client.core.api.ClientConfig
import dev.syvanex.zvonilka.client.core.api.Clock
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import java.io.File

/**
 * Everything the onboarding screens need from the app shell: the [ZvonClient], the
 * [ClientConfig], the [Clock], and the platform [prepareAvatar] bridge.
 */
class OnboardingDeps(
    val client: ZvonClient,
    val config: ClientConfig = ClientConfig(),
    val clock: Clock = Clock.SYSTEM,
    val prepareAvatar: suspend (Context, Uri) -> File,
)
