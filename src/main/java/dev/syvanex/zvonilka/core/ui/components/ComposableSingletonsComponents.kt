/*
 * Keeps two no-op RowScope content lambdas as single shared instances for empty action and row
 * slots.
 */
package dev.syvanex.zvonilka.core.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Shared empty row slots. */
internal object ComposableSingletonsComponentsKt {
  val emptyActions: @Composable RowScope.() -> Unit = {}

  val emptyRowContent: @Composable RowScope.() -> Unit = {}
}
