/*
 * Maps a device's manufacturer and brand strings to an OEM, then picks the first of that OEM's
 * system autostart screens that the caller reports as resolvable. Each OEM has a private list of
 * package/class pairs, in the order they should be tried. oemOf normalizes the strings, targetsFor
 * looks up the list, and choose combines the two with the caller's predicate. getPackages flattens
 * every list into one set of package names, with duplicates removed.
 */
package dev.syvanex.zvonilka.feature.onboarding

/**
 * Системные экраны автозапуска по производителю (OEM).
 *
 * Доступность экрана проверяет вызывающий через [choose] (`resolvable`), так что
 * выбор остаётся чистым. Если ни один экран не подходит — [AutostartChoice.AppDetails].
 */
object Autostart {

    /** Экраны в порядке попытки, сгруппированы по OEM. */
    private val miui =
        listOf(
            AutostartTarget(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
        )
    /**
     * This list is also the tail of the Honor list, so Honor devices try the Honor screen first
     * and then both Huawei screens.
     */
    private val huawei =
        listOf(
            AutostartTarget(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            ),
            AutostartTarget(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity",
            ),
        )
    /**
     * OPPO and REALME share this list. OnePlus reaches it too, because oemOf maps "oneplus" to
     * OPPO.
     */
    private val coloros =
        listOf(
            AutostartTarget(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            ),
            AutostartTarget(
                "com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity",
            ),
            AutostartTarget(
                "com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity",
            ),
        )
    /**
     * An OEM with no entry here gets an empty list from targetsFor. Within each list, choose tests
     * targets from first to last.
     */
    private val targets: Map<Oem, List<AutostartTarget>> =
        mapOf(
            Oem.XIAOMI to miui,
            Oem.HUAWEI to huawei,
            Oem.HONOR to
                listOf(
                    AutostartTarget(
                        "com.hihonor.systemmanager",
                        "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    ),
                ) + huawei,
            Oem.OPPO to coloros,
            Oem.REALME to coloros,
            Oem.VIVO to
                listOf(
                    AutostartTarget(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                    ),
                    AutostartTarget(
                        "com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
                    ),
                ),
            Oem.SAMSUNG to
                listOf(
                    AutostartTarget(
                        "com.samsung.android.lool",
                        "com.samsung.android.sm.ui.battery.BatteryActivity",
                    ),
                    AutostartTarget(
                        "com.samsung.android.sm",
                        "com.samsung.android.sm.ui.battery.BatteryActivity",
                    ),
                ),
        )

    /** Все пакеты экранов автозапуска по всем OEM. */
    fun getPackages(): Set<String> = targets.values.flatten().map { it.packageName }.toSet()

    /**
     * Manufacturer is checked before brand, and the first value that trims and lowercases to a
     * known name wins. For example, manufacturer "HUAWEI" with brand "honor" yields HUAWEI.
     * Returns null when neither value matches.
     */
    fun oemOf(
        manufacturer: String,
        brand: String = manufacturer,
    ): Oem? =
        listOf(manufacturer, brand).firstNotNullOfOrNull { raw ->
            when (raw.trim().lowercase()) {
                "xiaomi", "redmi", "poco" -> Oem.XIAOMI
                "huawei" -> Oem.HUAWEI
                "honor" -> Oem.HONOR
                "oppo", "oneplus" -> Oem.OPPO
                "realme" -> Oem.REALME
                "vivo", "iqoo" -> Oem.VIVO
                "samsung" -> Oem.SAMSUNG
                else -> null
            }
        }

    /**
     * An OEM missing from the map gives an empty list, never null.
     */
    fun targetsFor(oem: Oem): List<AutostartTarget> = targets[oem].orEmpty()

    fun choose(
        manufacturer: String,
        brand: String = manufacturer,
        resolvable: (AutostartTarget) -> Boolean,
    ): AutostartChoice {
        val oem = oemOf(manufacturer, brand)
        // A null oem and a list with no resolvable target both leave first null. firstOrNull stops
        // at the first match, so later targets are never tested. On VIVO, if only the iqoo screen
        // resolves, the result is Direct of that target.
        val first = oem?.let { targetsFor(it) }?.firstOrNull(resolvable)
        return if (first != null) AutostartChoice.Direct(first) else AutostartChoice.AppDetails
    }
}
