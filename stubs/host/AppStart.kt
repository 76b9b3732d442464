/*
 * Stand-in for a device: the host that starts the app. It starts stubs/server, points the app at
 * it, launches MainActivity under Robolectric and saves a PNG of what the app shows.
 * Run it with the README's start command; it is not part of the test suite.
 */
package dev.syvanex.zvonilka.stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import dev.syvanex.zvonilka.app.AppContainer
import dev.syvanex.zvonilka.app.MainActivity
import dev.syvanex.zvonilka.app.ZvonilkaApp
import dev.syvanex.zvonilka.stubs.keystore.StubKeyStore
import dev.syvanex.zvonilka.stubs.server.StubServer
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ZvonilkaApp::class)
class AppStart {
    @Test
    fun start() {
        // on a device the system starts the manifest's startup provider before the first activity
        Robolectric.setupContentProvider(InitializationProvider::class.java, "dev.syvanex.zvonilka.app.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val until = System.currentTimeMillis() + 10_000
        // Robolectric runs the main looper only when idled, unlike a device; ten seconds of idling
        // every 100 ms stands in for that.
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("zvonilka.png", "target/app-start.png"))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${out.absolutePath}")
        println("Server ${server.baseUrl}; first account's invite: ${server.adminInviteUrl}")
    }

    companion object {
        private lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubServer().start()
            System.setProperty(AppContainer.SERVER_PROPERTY, server.baseUrl)
            StubKeyStore.install()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.close()
    }
}
