package app.garrinor.ui.runbook

/** What a step does. */
internal enum class RunbookStepKind {
    /** A shell command sent into the target terminal. */
    COMMAND,

    /** An SFTP file transfer; needs the target to expose an SFTP client. */
    TRANSFER,
}
