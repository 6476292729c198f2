/*
 * Holds the observable progress of one runbook step. Each field is Compose state, so the run views
 * recompose as the run updates status, the stall flag, failure and exit code. Outside code can
 * only read them; writes happen inside the module.
 */
package app.garrinor.ui.runbook

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.garrinor.shared.runbook.RunbookStep

/** One step of a run as it goes: its [index] in the runbook, the [step] sent, and what came of it. */
@Stable
class RunbookStepState(val index: Int, val step: RunbookStep) {
    /**
     * Starts PENDING; stepStatusText and runStatusColor turn it into a caption and a colour.
     */
    internal var status: RunbookStepStatus by mutableStateOf(RunbookStepStatus.PENDING)

    /** The step has run longer than [SILENT_STEP_MS] without any new output. */
    var stalled: Boolean by mutableStateOf(false)
        internal set

    /** Why a transfer step failed; null for commands and for steps that did not fail. */
    internal var failure: RunbookStepFailure? by mutableStateOf(null)

    /** The command's exit status, once its mark came back. */
    var exitCode: Int? by mutableStateOf(null)
        /**
         * Stays null until the command's mark arrives; exitCodeText formats it.
         */
        internal set
}
