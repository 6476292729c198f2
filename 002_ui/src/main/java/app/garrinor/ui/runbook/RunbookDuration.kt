package app.garrinor.ui.runbook

/**
 * Seconds carries preformatted text such as "12.3"; Minutes carries whole minutes and seconds
 * 0–59.
 */
internal sealed interface RunbookDuration {
    data class Seconds(val text: String) : RunbookDuration
    data class Minutes(val minutes: Int, val seconds: Int) : RunbookDuration
}
