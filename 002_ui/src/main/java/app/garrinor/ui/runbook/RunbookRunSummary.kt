/*
 * Folds a settled run into one history record, taking the outcome from the final phase and the
 * failure flag, and the host summary from the step states.
 */
package app.garrinor.ui.runbook

import app.garrinor.shared.runbook.RunbookHostOutcome
import app.garrinor.shared.runbook.RunbookRunOutcome
import app.garrinor.shared.runbook.RunbookRunRecord

/** Сворачивает итоги прогона в [RunbookRunRecord] для журнала запусков. */
fun RunbookSessionRun.runRecord(
    id: String,
    runbookId: String,
    startedAt: Long,
    durationMillis: Long,
    phase: RunbookPhase,
): RunbookRunRecord {
    // The phase checks come first, so a run that had a failed step and then stopped is recorded as
    // STOPPED.
    val outcome = when {
        phase == RunbookPhase.FAILED -> RunbookRunOutcome.FAILED
        phase == RunbookPhase.STOPPED -> RunbookRunOutcome.STOPPED
        hadFailures -> RunbookRunOutcome.DONE_WITH_FAILURES
        else -> RunbookRunOutcome.DONE
    }
    // The step number is one-based: a failure at index 2 records step 3, and it is null when no
    // step failed.
    val firstFailure = steps.firstOrNull { it.status == RunbookStepStatus.FAILED }
    val host = RunbookHostOutcome(
        label = label,
        stepsDone = finishedCount,
        stepsTotal = steps.size,
        failedStepNumber = firstFailure?.let { it.index + 1 },
    )
    return RunbookRunRecord(
        id,
        runbookId,
        startedAt,
        durationMillis,
        outcome,
        host,
    )
}
