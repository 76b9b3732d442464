/*
 * Hosts the app's single Compose screen. The launch intent and each later intent go into one state
 * flow that the nav host reads, and the companion builds intents that reuse the running instance
 * to open a chat.
 */
package dev.syvanex.zvonilka.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import kotlinx.coroutines.flow.MutableStateFlow

/** The one screen host: the nav graph, fed with the launch and new intents. */
class MainActivity : ComponentActivity() {
    /**
     * Holds the latest intent to act on; it stays null until onCreate sets it.
     */
    private val intents = MutableStateFlow<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set only on a fresh start, so a recreated activity does not replay its launch intent.
        if (savedInstanceState == null) intents.value = intent
        val container = (application as ZvonilkaApp).container
        setContent { ZvonilkaTheme { ZvonilkaNavHost(container, intents) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intents.value = intent
    }

    companion object {
        const val EXTRA_CHAT = "dev.syvanex.zvonilka.CHAT"
        const val EXTRA_FOCUS = "dev.syvanex.zvonilka.FOCUS"

        /**
         * SINGLE_TOP with CLEAR_TOP sends the intent to the running instance through onNewIntent
         * instead of stacking a new one.
         */
        fun launchIntent(context: Context): Intent =
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        fun openChatIntent(context: Context, chatId: String, focus: Boolean = false): Intent =
            launchIntent(context).putExtra(EXTRA_CHAT, chatId).putExtra(EXTRA_FOCUS, focus)

        fun openChatIntent(context: Context, chatId: ChatId, focus: Boolean): Intent =
            openChatIntent(context, chatId.value, focus)
    }
}
