package app.garrinor.ui.runbook

/** Where a step is in its lifecycle. */
internal enum class RunbookStepStatus {
    /** Not yet started. */
    PENDING,

    /** A write step paused for explicit confirmation before running. */
    AWAITING_CONFIRM,

    /** Sent, waiting for its prompt (or, for a transfer, the result) to come back. */
    RUNNING,

    /** A finished step that needed an explicit confirmation before the next could run. */
    AWAITING_COMPLETE,

    /** Finished with exit code 0. */
    SUCCEEDED,

    /** Finished non-zero, could not be sent, or a transfer failed. */
    FAILED,

    /** Not run: the report was stopped first, dismissed, or the target died. */
    SKIPPED,

    /** The report was paused before reaching this step. */
    STOPPED,
}
