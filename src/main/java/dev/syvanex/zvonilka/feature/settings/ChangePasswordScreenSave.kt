/*
 * A no-argument function object; each invoke forwards one call to ChangePasswordViewModel.save.
 */
package dev.syvanex.zvonilka.feature.settings

import dev.syvanex.zvonilka.feature.settings.vm.ChangePasswordViewModel

internal class ChangePasswordScreenSave(
    private val viewModel: ChangePasswordViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
