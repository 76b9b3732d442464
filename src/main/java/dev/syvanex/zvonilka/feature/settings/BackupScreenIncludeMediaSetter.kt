/*
 * A Boolean-taking function object; each invoke passes its value unchanged to
 * BackupViewModel.setIncludeMedia.
 */
package dev.syvanex.zvonilka.feature.settings

import dev.syvanex.zvonilka.feature.settings.vm.BackupViewModel

internal class BackupScreenIncludeMediaSetter(
    private val viewModel: BackupViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setIncludeMedia(value)
    }
}
