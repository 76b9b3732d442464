/*
 * A no-argument function object; each invoke forwards one call to ProfileViewModel.save.
 */
package dev.syvanex.zvonilka.feature.settings

import dev.syvanex.zvonilka.feature.settings.vm.ProfileViewModel

internal class ProfileScreenSave(
    private val viewModel: ProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
