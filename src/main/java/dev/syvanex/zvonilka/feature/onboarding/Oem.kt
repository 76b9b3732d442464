/*
 * Enumerates seven device makers, each carrying its capitalized name as a label.
 */
package dev.syvanex.zvonilka.feature.onboarding

enum class Oem(val label: String) {
    XIAOMI("Xiaomi"), HUAWEI("Huawei"), HONOR("Honor"),
    OPPO("Oppo"), REALME("Realme"), VIVO("Vivo"), SAMSUNG("Samsung"),
}
