package app.garrinor.ui.runbook

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import app.garrinor.ui.design.StatusAnnouncer
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.runbook_panel_stalled
import app.garrinor.ui.generated.resources.runbook_status_confirm
import app.garrinor.ui.generated.resources.runbook_status_failed
import app.garrinor.ui.generated.resources.runbook_status_failed_count
import app.garrinor.ui.generated.resources.runbook_status_interactive
import app.garrinor.ui.generated.resources.runbook_step_n
import org.jetbrains.compose.resources.stringResource

/**
 * Announces the runner's state through a [StatusAnnouncer]: the current step's
 * confirm or interactive pause, a settled run's phase, or a stalled step.
 * While none of those is announced, steps that failed since the last
 * announcement are voiced instead.
 */
@Composable
internal fun RunbookPauseAnnouncer(runner: RunbookRunner) {
    val run = runner.run
    val phase = runner.phase
    // getOrNull yields null instead of throwing when currentIndex is past the last step, so no
    // step-level message is chosen.
    val current = run?.steps?.getOrNull(run.currentIndex)
    // The step status, not the run phase, tells the two pause shapes apart:
    // a run-level confirm leaves the step AWAITING_CONFIRM, a single-step
    // interactive pause leaves it AWAITING_COMPLETE.
    val announced = when {
        current?.status == RunbookStepStatus.AWAITING_CONFIRM ->
            stringResource(Res.string.runbook_step_n, current.index + 1) +
                " · " + stringResource(Res.string.runbook_status_confirm)
        current?.status == RunbookStepStatus.AWAITING_COMPLETE ->
            stringResource(Res.string.runbook_step_n, current.index + 1) +
                " · " + stringResource(Res.string.runbook_status_interactive)
        // A settled phase announces even when a stalled flag is still set,
        // so a failed run is not read out as merely stalled.
        phase != null && phase != RunbookPhase.RUNNING && phase != RunbookPhase.AWAITING_CONFIRM ->
            runPhaseLabel(phase, runner.hadFailures)
        current?.stalled == true ->
            stringResource(Res.string.runbook_step_n, current.index + 1) +
                " · " + stringResource(Res.string.runbook_panel_stalled)
        else -> ""
    }
    // Failed steps not yet announced are voiced only while no other message
    // is announced; `announcedFailures` catches up whenever a message or a failure is.
    val failedCount = run?.steps?.count { it.status == RunbookStepStatus.FAILED } ?: 0
    val latestFailure = run?.steps?.lastOrNull { it.status == RunbookStepStatus.FAILED }
    // For example, 3 failed steps with 1 already announced gives 2. A count of zero or below
    // voices nothing.
    val unheardCount = failedCount - (run?.announcedFailures ?: 0)
    val failureAnnouncement =
        if (unheardCount > 0 && latestFailure != null && announced.isEmpty()) {
            // Several unheard failures are voiced as one count instead of naming only the latest
            // step.
            if (unheardCount > 1) {
                stringResource(Res.string.runbook_status_failed_count, unheardCount)
            } else {
                stringResource(Res.string.runbook_step_n, latestFailure.index + 1) +
                    " · " + stringResource(Res.string.runbook_status_failed)
            }
        } else null
    // This is keyed on both values, so failures that arrive while a message is announced still
    // raise the mark and are not replayed once it clears; a voiced failure raises it too, so a later
    // one is not counted with it.
    LaunchedEffect(announced, failedCount) {
        if (run != null && (announced.isNotEmpty() || failureAnnouncement != null)) {
            run.announcedFailures = failedCount
        }
    }
    // failureAnnouncement is non-null only when announced is empty, so the two never compete.
    StatusAnnouncer(failureAnnouncement ?: announced)
}
