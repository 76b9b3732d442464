package dev.syvanex.zvonilka.feature.calls.log

import dev.syvanex.zvonilka.client.core.api.CallDirection
import dev.syvanex.zvonilka.client.core.api.CallLogEntry
import dev.syvanex.zvonilka.client.core.api.CallOutcome
import dev.syvanex.zvonilka.client.core.api.CallPeer

enum class CallLogKind { OUTGOING, INCOMING, MISSED }

/**
 * Строка журнала: [count] подряд идущих звонков с теми же собеседниками, того же вида и типа;
 * поля - от самого нового. [durationSec] - только у состоявшегося звонка.
 */
data class CallLogRow(
    val id: String,
    val peers: List<CallPeer>,
    val kind: CallLogKind,
    val video: Boolean,
    val startedAtMs: Long,
    val durationSec: Long?,
    val cancelled: Boolean,
    val count: Int = 1,
) {
    val missed: Boolean get() = kind == CallLogKind.MISSED
    /** Перезваниваем первому собеседнику. */
    val redialUserId: String get() = peers.first().userId
}

object CallLogRows {
    /** Новые сверху; записи без собеседников пропускаются. */
    fun build(entries: List<CallLogEntry>): List<CallLogRow> {
        val rows = ArrayList<CallLogRow>()
        for (e in entries.filter { it.peers.isNotEmpty() }.sortedByDescending { it.startedAtMs }) {
            val row = CallLogRow(
                id = e.id,
                peers = e.peers,
                kind = when {
                    e.direction == CallDirection.OUTGOING -> CallLogKind.OUTGOING
                    e.outcome == CallOutcome.MISSED || e.outcome == CallOutcome.NO_ANSWER -> CallLogKind.MISSED
                    else -> CallLogKind.INCOMING
                },
                video = e.video,
                startedAtMs = e.startedAtMs,
                durationSec = e.durationSec.takeIf { e.outcome == CallOutcome.ANSWERED },
                cancelled = e.direction == CallDirection.OUTGOING && e.outcome == CallOutcome.NO_ANSWER,
            )
            val last = rows.lastOrNull()
            if (last != null && last.kind == row.kind && last.video == row.video &&
                last.peers.map { it.userId } == row.peers.map { it.userId }
            ) {
                rows[rows.size - 1] = last.copy(count = last.count + 1)
            } else {
                rows += row
            }
        }
        return rows
    }
}
