/*
 * Holds each item's state and counts only the items that apply.
 */
package dev.syvanex.zvonilka.feature.onboarding

data class EnergyReport(
    val items: Map<EnergyItem, EnergyItemState>,
    val oem: Oem?,
) {
    /**
     * Any item missing from the map reads as NOT_APPLICABLE.
     */
    operator fun get(item: EnergyItem): EnergyItemState =
        items[item] ?: EnergyItemState.NOT_APPLICABLE

    val applicable: List<EnergyItem>
        get() = EnergyItem.entries.filter { get(it) != EnergyItemState.NOT_APPLICABLE }

    val readyCount: Int
        get() = applicable.count { get(it) == EnergyItemState.OK }

    val totalCount: Int
        get() = applicable.size

    /**
     * For example, four applicable items with one NEEDS_ACTION give readyCount 3, totalCount 4,
     * problems 1 and allSet false.
     */
    val problems: Int
        get() = totalCount - readyCount

    val allSet: Boolean
        get() = problems == 0
}
