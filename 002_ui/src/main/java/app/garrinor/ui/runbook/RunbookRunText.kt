/*
 * Maps run phases and step statuses to localized text and theme colours for the run views, and
 * gives a plain one-line summary of a step. Each mapping is an exhaustive when with no else
 * branch, so a new phase or status stops compilation until a mapping is added here. The phase
 * helpers take hadFailures, so a finished run with failed steps gets its own caption and colour.
 */
package app.garrinor.ui.runbook

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource

import app.garrinor.shared.runbook.RunbookStep
import app.garrinor.shared.runbook.RunbookTransferDirection
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.runbook_exit_code
import app.garrinor.ui.generated.resources.runbook_failure_no_sftp
import app.garrinor.ui.generated.resources.runbook_failure_transfer
import app.garrinor.ui.generated.resources.runbook_phase_done
import app.garrinor.ui.generated.resources.runbook_phase_done_failures
import app.garrinor.ui.generated.resources.runbook_phase_running
import app.garrinor.ui.generated.resources.runbook_phase_stopped
import app.garrinor.ui.generated.resources.runbook_status_confirm
import app.garrinor.ui.generated.resources.runbook_status_failed
import app.garrinor.ui.generated.resources.runbook_step_confirm
import app.garrinor.ui.generated.resources.runbook_step_failed
import app.garrinor.ui.generated.resources.runbook_step_ok
import app.garrinor.ui.generated.resources.runbook_step_pending
import app.garrinor.ui.generated.resources.runbook_step_running
import app.garrinor.ui.generated.resources.runbook_step_skipped
import app.garrinor.ui.generated.resources.runbook_step_stopped
import app.garrinor.ui.generated.resources.runbook_step_your_turn
import app.garrinor.ui.theme.Garrinor

/** The run's state in words; a finished run with failed steps says so. */
@Composable
internal fun runPhaseLabel(phase: RunbookPhase, hadFailures: Boolean): String = stringResource(
    when (phase) {
        RunbookPhase.AWAITING_CONFIRM -> Res.string.runbook_status_confirm
        RunbookPhase.RUNNING -> Res.string.runbook_phase_running
        // DONE with hadFailures set gives the done-with-failures caption, matching the amber
        // colour in runPhaseColor; without failures it gives the plain done caption and moss.
        RunbookPhase.DONE -> if (hadFailures) Res.string.runbook_phase_done_failures else Res.string.runbook_phase_done
        RunbookPhase.FAILED -> Res.string.runbook_status_failed
        RunbookPhase.STOPPED -> Res.string.runbook_phase_stopped
    },
)

/**
 * Gives the colour for a phase and keeps the same branches as runPhaseLabel, so a phase's caption
 * and colour always match.
 */
@Composable
internal fun runPhaseColor(phase: RunbookPhase, hadFailures: Boolean): Color = when (phase) {
    RunbookPhase.AWAITING_CONFIRM -> Garrinor.colors.cyanBright
    RunbookPhase.RUNNING -> Garrinor.colors.cyan
    RunbookPhase.DONE -> if (hadFailures) Garrinor.colors.amber else Garrinor.colors.moss
    RunbookPhase.FAILED -> Garrinor.colors.sunset
    RunbookPhase.STOPPED -> Garrinor.colors.dim
}

/**
 * Both statuses that wait on the user share cyanBright, and skipped and stopped share dim, so they
 * differ only by their text.
 */
@Composable
internal fun runStatusColor(status: RunbookStepStatus): Color = when (status) {
    RunbookStepStatus.PENDING -> Garrinor.colors.faint
    RunbookStepStatus.AWAITING_CONFIRM, RunbookStepStatus.AWAITING_COMPLETE -> Garrinor.colors.cyanBright
    RunbookStepStatus.RUNNING -> Garrinor.colors.cyan
    RunbookStepStatus.SUCCEEDED -> Garrinor.colors.moss
    RunbookStepStatus.FAILED -> Garrinor.colors.sunset
    RunbookStepStatus.SKIPPED, RunbookStepStatus.STOPPED -> Garrinor.colors.dim
}

/** What a step does, on one line: its command, or what a transfer copies where. */
internal fun summaryLine(step: RunbookStep): String = when (step) {
    is RunbookStep.Command -> step.command
    is RunbookStep.Transfer -> when (step.direction) {
        // The arrow always points from source to destination: uploading a.txt to /tmp/a.txt reads
        // "a.txt → /tmp/a.txt".
        RunbookTransferDirection.UPLOAD -> "${step.localPath} → ${step.remotePath}"
        RunbookTransferDirection.DOWNLOAD -> "${step.remotePath} → ${step.localPath}"
    }
}

@Composable
internal fun failureText(failure: RunbookStepFailure): String = when (failure) {
    // A missing SFTP channel carries no detail; a transfer failure puts its message into the
    // caption.
    RunbookStepFailure.NoSftpChannel -> stringResource(Res.string.runbook_failure_no_sftp)
    is RunbookStepFailure.Transfer -> stringResource(Res.string.runbook_failure_transfer, failure.message)
}

/**
 * The numeric exit code is formatted into a localized caption.
 */
@Composable
internal fun exitCodeText(code: Int): String = stringResource(Res.string.runbook_exit_code, code)

/**
 * Only the status is read, so steps that share a status show the same caption; AWAITING_COMPLETE
 * reads as the user's turn.
 */
@Composable
internal fun stepStatusText(state: RunbookStepState): String = stringResource(
    when (state.status) {
        RunbookStepStatus.PENDING -> Res.string.runbook_step_pending
        RunbookStepStatus.AWAITING_CONFIRM -> Res.string.runbook_step_confirm
        RunbookStepStatus.RUNNING -> Res.string.runbook_step_running
        RunbookStepStatus.AWAITING_COMPLETE -> Res.string.runbook_step_your_turn
        RunbookStepStatus.SUCCEEDED -> Res.string.runbook_step_ok
        RunbookStepStatus.FAILED -> Res.string.runbook_step_failed
        RunbookStepStatus.SKIPPED -> Res.string.runbook_step_skipped
        RunbookStepStatus.STOPPED -> Res.string.runbook_step_stopped
    },
)
