package app.garrinor.ui.runbook

/**
 * Why an SFTP transfer step could not run.
 */
internal sealed interface RunbookStepFailure {
    /** The target has no SFTP client. */
    data object NoSftpChannel : RunbookStepFailure

    /** The transfer itself failed; [message] describes why. */
    data class Transfer(val message: String) : RunbookStepFailure
}
