/*
 * Builds the app container once in onCreate and starts it. callsDeps reads the container from
 * there, so reading it before onCreate fails.
 */
package dev.syvanex.zvonilka.app

import android.app.Application
import dev.syvanex.zvonilka.feature.calls.CallsDeps
import dev.syvanex.zvonilka.feature.calls.CallsHost

/** The application: builds the [AppContainer] once and starts it. */
class ZvonilkaApp : Application(), CallsHost {
    lateinit var container: AppContainer
        private set

    override val callsDeps: CallsDeps get() = container.callsDeps

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.start()
    }
}
