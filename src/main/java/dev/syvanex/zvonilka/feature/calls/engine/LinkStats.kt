package dev.syvanex.zvonilka.feature.calls.engine

/**
 * Срез метрик канала: процент потерь и RTT. [rttMs] = null, если RTT
 * неизвестен; тогда качество оценивается только по потерям.
 */
data class LinkStats(val lossPercent: Double, val rttMs: Double?)
