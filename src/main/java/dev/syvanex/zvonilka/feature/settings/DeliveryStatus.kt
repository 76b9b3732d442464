package dev.syvanex.zvonilka.feature.settings

/** Number of delivery problems worth surfacing. */
data class DeliveryStatus(val problems: Int)
