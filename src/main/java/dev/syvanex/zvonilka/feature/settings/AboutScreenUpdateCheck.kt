/*
 * A no-argument function object; each invoke forwards one call to UpdateViewModel.check, keeping
 * no state of its own.
 */
package dev.syvanex.zvonilka.feature.settings

import dev.syvanex.zvonilka.feature.settings.vm.UpdateViewModel

internal class AboutScreenUpdateCheck(
    private val viewModel: UpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.check()
    }
}
