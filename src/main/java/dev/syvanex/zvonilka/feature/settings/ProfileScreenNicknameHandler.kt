/*
 * A String-taking function object; each invoke passes its value unchanged to
 * ProfileViewModel.onNicknameChange.
 */
package dev.syvanex.zvonilka.feature.settings

import dev.syvanex.zvonilka.feature.settings.vm.ProfileViewModel

internal class ProfileScreenNicknameHandler(
    private val viewModel: ProfileViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onNicknameChange(value)
    }
}
