package app.garrinor.ui.metrics

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Maximum number of entries kept; older ones drop off. */
private const val ALERT_LOG_CAP = 6

/**
 * Tracks threshold crossings between successive metrics samples: a new
 * breach adds a "raised" entry, a recovered one adds a "cleared" entry,
 * newest first. Diff logic on top of [alertConditions].
 */
@Stable
class HostAlertLog {
	var entries: List<HostAlert> by mutableStateOf(emptyList())
		private set

	private var active: Set<AlertCondition> = emptySet()

	fun update(metrics: HostMetrics, nowMillis: Long) {
		val now = alertConditions(metrics, active).toSet()
		val activeIds = active.mapTo(mutableSetOf()) { it.identity }
		val nowIds = now.mapTo(mutableSetOf()) { it.identity }
		// Matched by identity rather than whole value, so a condition still present never logs
		// again.
		val raised = now.filter { it.identity !in activeIds }
		val cleared = active.filter { it.identity !in nowIds }
		if (raised.isNotEmpty() || cleared.isNotEmpty()) {
			// Each cleared and raised condition gets its own entry, newest first.
			val fresh = cleared.map { HostAlert(it.kind, it.subject, nowMillis, false) } +
				raised.map { HostAlert(it.kind, it.subject, nowMillis, true) }
			// Reversed so raised entries sit above cleared ones; only the six newest stay.
			entries = (fresh.asReversed() + entries).take(ALERT_LOG_CAP)
		}
		// Stored even when nothing changed, so the next call diffs against this sample.
		active = now
	}
}
