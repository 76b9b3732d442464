/*
 * A no-argument function object; each invoke forwards one call to BackupViewModel.cancel, keeping
 * no state of its own.
 */
package dev.syvanex.zvonilka.feature.settings

import dev.syvanex.zvonilka.feature.settings.vm.BackupViewModel

internal class BackupScreenCancel(
    private val viewModel: BackupViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancel()
    }
}
