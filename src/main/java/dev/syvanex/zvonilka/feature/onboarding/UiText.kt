package dev.syvanex.zvonilka.feature.onboarding

/**
 * Text for the UI that is a string resource, a plain string or a plural resource.
 * ZvonError carries no presentation, so feature layers map it to a UiText for the UI.
 */
sealed interface UiText {
    /**
     * The id is passed to stringResource, so it must name a string resource, not a plural.
     */
    data class Res(val id: Int) : UiText

    /**
     * The text is shown as is, with no lookup or formatting.
     */
    data class Plain(val text: String) : UiText

    // The Int is used for both the plural quantity and the %d argument in the template.
    data class Plural(val id: Int, val count: Int) : UiText
}
