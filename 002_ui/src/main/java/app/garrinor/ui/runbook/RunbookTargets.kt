package app.garrinor.ui.runbook

import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.terminal.TerminalScreenState

/** The pane [terminal] of session [sessionId] as a runbook drives it; SFTP when the connection has it. */
fun runbookTarget(sessionId: String, terminal: TerminalScreenState, controller: ConnectionController): RunbookTarget =
    RunbookTarget(
        sessionId = sessionId,
        send = terminal::sendUserInputGuarded,
        expectStep = terminal::expectStep,
        takeMark = terminal::takeMark,
        outputVersion = { terminal.outputVersion },
        label = controller.host?.label ?: sessionId,
        isLive = { terminal.isLive },
        openSftp = if (controller.supportsSftp) ({ controller.openSftp() ?: throw NoSftpChannelException() }) else null,
    )

/** The run going on in the tab in front, if any. */
fun runInActiveTab(runner: RunbookRunner, sessions: SessionsController?): RunbookSessionRun? =
    sessions?.activeId?.let(runner::runIn)
