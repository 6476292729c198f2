package app.garrinor.shared.sync

/** What one sync run moved: records sent and records taken in. */
data class SyncOutcome(val pushed: Int, val pulled: Int)
