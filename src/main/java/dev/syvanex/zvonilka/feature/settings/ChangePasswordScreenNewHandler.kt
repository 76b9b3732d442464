/*
 * A String-taking function object; each invoke passes the text unchanged to
 * ChangePasswordViewModel.onNew, holding no state itself.
 */
package dev.syvanex.zvonilka.feature.settings

import dev.syvanex.zvonilka.feature.settings.vm.ChangePasswordViewModel

internal class ChangePasswordScreenNewHandler(
    private val viewModel: ChangePasswordViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onNew(value)
    }
}
