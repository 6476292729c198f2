package app.garrinor.ui.sync

/** Outcome of a web-access change, as the page reports it. */
internal sealed interface WebAccessChange {
    /** The change was applied. */
    data object Success : WebAccessChange

    /** There is no connection to apply the change through. */
    data object NotConnected : WebAccessChange

    /** The change failed; [reason] says why and [detail] may add more. */
    data class Failed(val reason: SyncFailureReason, val detail: String? = null) : WebAccessChange
}
