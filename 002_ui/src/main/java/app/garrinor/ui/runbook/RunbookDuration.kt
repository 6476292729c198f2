package app.garrinor.ui.runbook

import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast

/**
 * Seconds carries preformatted text such as "12.3"; Minutes carries whole minutes and seconds
 * 0–59.
 */
internal sealed interface RunbookDuration {
    data class Seconds(val text: String) : RunbookDuration
    data class Minutes(val minutes: Int, val seconds: Int) : RunbookDuration
}

private const val MINUTE_TENTHS = 600L

private const val SECONDS_PER_MINUTE = 60

/**
 * Splits a run duration into its display form: seconds with one decimal under a minute, whole minutes and seconds
 * from a minute up. Negative durations count as zero. Rounding happens at tenths, before the mode branch, so a
 * duration never lands between the two modes: 59.96s rounds up to 600 tenths and becomes 1m 0s, not "60.0" seconds.
 */
internal fun runbookDuration(millis: Long): RunbookDuration {
    val tenths = (millis.coerceAtLeast(0L) / 100.0).roundToLong()
    if (tenths < MINUTE_TENTHS) {
        val whole = tenths / 10
        // Tenths stay between 0 and 9 here, so the text always has exactly one decimal digit.
        val fraction = tenths % 10
        return RunbookDuration.Seconds("$whole.$fraction")
    }
    // Rounds tenths half up to whole seconds: 895 tenths (89.5s) gives 90, shown as 1m 30s.
    val totalSeconds = ((tenths + 5) / 10).toInt()
    return RunbookDuration.Minutes(totalSeconds / SECONDS_PER_MINUTE, totalSeconds % SECONDS_PER_MINUTE)
}
