/*
 * A String-taking function object; each invoke passes the text unchanged to
 * ChangePasswordViewModel.onOld, holding no state itself.
 */
package dev.syvanex.zvonilka.feature.settings

import dev.syvanex.zvonilka.feature.settings.vm.ChangePasswordViewModel

internal class ChangePasswordScreenOldHandler(
    private val viewModel: ChangePasswordViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onOld(value)
    }
}
