package dev.syvanex.zvonilka.feature.calls.engine

/** Правило сведения наших метрик к [LinkQuality]. */
object LinkQualityRule {
    /** Период опроса метрик. */
    const val INTERVAL_MS = 2_000L

    /**
     * Loss strictly above this is POOR, so exactly 5.0 percent still counts as GOOD.
     */
    const val POOR_LOSS_PERCENT = 5.0

    /** Без метрики RTT вывод делается только по потерям. */
    const val POOR_RTT_MS = 400.0

    fun of(stats: LinkStats?): LinkQuality =
        if (stats == null) {
            LinkQuality.UNKNOWN // метрик нет
        } else {
            val rtt = stats.rttMs
            when {
                // Loss is checked first. For example, loss 6 with RTT 100 is POOR, loss 1 with RTT
                // 450 is POOR, and loss 1 with null RTT is GOOD.
                stats.lossPercent > POOR_LOSS_PERCENT -> LinkQuality.POOR
                rtt != null && rtt > POOR_RTT_MS -> LinkQuality.POOR
                else -> LinkQuality.GOOD
            }
        }

    /** Общее качество группового звонка - по худшему каналу. */
    fun worst(all: List<LinkQuality>): LinkQuality = when {
        // A single POOR link outweighs any number of GOOD ones, and an empty list gives UNKNOWN.
        LinkQuality.POOR in all -> LinkQuality.POOR
        LinkQuality.GOOD in all -> LinkQuality.GOOD
        else -> LinkQuality.UNKNOWN // ещё не измерено ни по одному каналу
    }
}
