/*
 * A String-taking function object; each invoke passes its value unchanged to
 * BackupViewModel.onPassword.
 */
package dev.syvanex.zvonilka.feature.settings

import dev.syvanex.zvonilka.feature.settings.vm.BackupViewModel

internal class BackupScreenPasswordSetter(
    private val viewModel: BackupViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onPassword(value)
    }
}
