package app.garrinor.ui.runbook

/** Where the whole play sits. */
enum class RunbookPhase {
    /**
     * The announcer treats every phase except AWAITING_CONFIRM and RUNNING as settled.
     */
    AWAITING_CONFIRM, RUNNING, DONE, FAILED, STOPPED,
}
