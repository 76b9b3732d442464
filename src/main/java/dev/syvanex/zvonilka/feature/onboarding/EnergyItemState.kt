/*
 * Per-item readiness; NOT_APPLICABLE items are left out of the report's counts.
 */
package dev.syvanex.zvonilka.feature.onboarding

enum class EnergyItemState { OK, NEEDS_ACTION, NOT_APPLICABLE }
