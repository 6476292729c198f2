/*
 * Shows the start dialog for whatever the runner has pending, and nothing when nothing is pending.
 * A missing-entries notice takes precedence over the confirm dialog. Closing either dialog cancels
 * through runner.cancelStart, while confirming calls runner.start and then onStarted, in that
 * order.
 */
package app.garrinor.ui.runbook

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

import app.garrinor.ui.design.ConfirmActionDialog
import app.garrinor.ui.design.NoticeDialog
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.runbook_panel_close
import app.garrinor.ui.generated.resources.runbook_start
import app.garrinor.ui.generated.resources.runbook_start_asks_first
import app.garrinor.ui.generated.resources.runbook_start_missing
import app.garrinor.ui.generated.resources.runbook_start_missing_title
import app.garrinor.ui.generated.resources.runbook_start_on
import app.garrinor.ui.generated.resources.runbook_start_recording
import app.garrinor.ui.generated.resources.runbook_untitled

/**
 * Asks before [RunbookRunner.pending] starts: the steps and where they run, and a warning when the
 * terminal records the secrets the run fills in. A runbook naming vault entries that are missing
 * can't start; the dialog says which. [onStarted] follows a start.
 */
@Composable
fun RunbookStartDialog(runner: RunbookRunner, onStarted: () -> Unit = {}) {
    // With no pending request it returns without drawing any dialog.
    val request = runner.pending ?: return
    val runbook = request.runbook
    val script = request.script
    // Checked before building the confirm message, so a runbook with any missing entry is never
    // offered a start.
    if (script.missing.isNotEmpty()) {
        NoticeDialog(
            title = stringResource(Res.string.runbook_start_missing_title),
            message = script.missing.map { stringResource(Res.string.runbook_start_missing, it) }.joinToString("\n"),
            dismissLabel = stringResource(Res.string.runbook_panel_close),
            onDismiss = runner::cancelStart,
        )
        // Returning here keeps the confirm dialog from drawing on top of the notice.
        return
    }
    // The steps as written, so the filled-in secrets are never shown.
    val asksFirst = stringResource(Res.string.runbook_start_asks_first)
    // Steps are numbered from 1; a write step under a confirm-writes policy gets the asks-first
    // suffix, as in "2. rm x · asks first".
    val steps = runbook.steps.mapIndexed { i, step ->
        val confirm = if (step.write && runbook.policy.confirmWrites) " · $asksFirst" else ""
        "${i + 1}. ${untrustedLabel(summaryLine(step))}$confirm"
    }
    val message = buildList {
        // The first line gives the step count and the target's label, shown through
        // untrustedLabel.
        add(stringResource(Res.string.runbook_start_on, runbook.steps.size, untrustedLabel(request.target.label)))
        addAll(steps)
        // The recording warning is added only when the terminal records and the script fills in at
        // least one secret.
        if (request.recording && script.secrets.isNotEmpty()) add(stringResource(Res.string.runbook_start_recording))
    }.joinToString("\n")
    // On confirm, start runs before onStarted, so the caller reacts to a run that has already
    // begun.
    ConfirmActionDialog(
        title = untrustedLabel(runbook.label).ifBlank { stringResource(Res.string.runbook_untitled) },
        message = message,
        confirmLabel = stringResource(Res.string.runbook_start),
        onConfirm = {
            runner.start()
            onStarted()
        },
        onCancel = runner::cancelStart,
    )
}
