/*
 * Shows the copied text in a snackbar, suspending until it is dismissed.
 */
package dev.syvanex.zvonilka.feature.chats

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCopiedMessage(
    snackbar: SnackbarHostState,
    copied: String,
) {
    snackbar.showSnackbar(copied)
}
