package app.garrinor.ui.metrics

import androidx.compose.runtime.Immutable

/** How many samples the sparklines keep: two and a half minutes at the poll interval. */
private const val HISTORY_CAP = 30

/** The last samples of the five-minute load and the memory share (0..1), oldest first. */
@Immutable
data class MetricsHistory(
    val load: List<Float> = emptyList(),
    val memory: List<Float> = emptyList(),
) {
    /** This history with [metrics] added; the oldest sample drops off past the cap. */
    operator fun plus(metrics: HostMetrics): MetricsHistory = MetricsHistory(
        (load + metrics.load5).takeLast(HISTORY_CAP),
        (memory + metrics.memoryFraction).takeLast(HISTORY_CAP),
    )
}
