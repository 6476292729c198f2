package app.garrinor.ui.runbook

import app.garrinor.shared.sftp.SftpClient
import app.garrinor.shared.terminal.TerminalStepMark

/**
 * How a report reaches a terminal: a narrow view of the one pane it runs in.
 */
class RunbookTarget(
    /** The session the report runs in. */
    val sessionId: String,

    /** Send text plus the modifiers to apply. */
    val send: (text: String, modifiers: List<String>) -> Unit,

    /** Register a mark to watch for. */
    val expectStep: (token: String, modifiers: List<String>) -> Unit,

    /** Retire a token and say whether its prompt came back. */
    val takeMark: (token: String) -> TerminalStepMark,

    /** A counter that moves whenever the pane shows anything new. */
    val outputVersion: () -> Long,

    /** Human label for the target, shown on the report. */
    val label: String = sessionId,

    /** Whether the pane still has a live session behind it. */
    val isLive: () -> Boolean = { true },

    /**
     * The live SFTP client for this target's connection, if the transport can
     * expose one. Null means the target has no SFTP channel.
     */
    val openSftp: (suspend () -> SftpClient)? = null,
)
