/*
 * Composes the session toolbar's runbook button from composition locals: the runbook library, the
 * runner and the sessions holder. The palette can open only when the active session's controller
 * reports a connected terminal. A local open flag is shared by the button click, toolbar requests,
 * the availability check and the popup's dismiss and pick handlers. Picking an entry hands the
 * runbook to the runner and closes the popup.
 */
package app.garrinor.ui.runbook

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import app.garrinor.ui.app.LocalRunbooks
import app.garrinor.ui.app.LocalRunbookRunner
import app.garrinor.ui.app.LocalSessions
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.design.CloseWhenUnavailable
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.runbook_run_open
import app.garrinor.ui.generated.resources.runbook_toolbar_tip
import app.garrinor.ui.session.Session
import app.garrinor.ui.session.SessionView
import app.garrinor.ui.terminal.OnToolbarRequest
import app.garrinor.ui.terminal.ToolbarAction
import app.garrinor.ui.terminal.ToolbarRequest
import app.garrinor.ui.terminal.toolbarActionEnabled
import app.garrinor.ui.theme.Garrinor

import org.jetbrains.compose.resources.stringResource

/**
 * Runbook button in the session toolbar: opens a popup palette to pick a runbook and starts it on
 * the active terminal. While a run is in this tab, the button opens that run's panel instead.
 * @param request A one-shot request to open the palette.
 */
@Composable
fun RunbookPaletteButton(active: Session?, request: ToolbarRequest? = null) {
    val manager = LocalRunbooks.current
    val runner = LocalRunbookRunner.current
    val controller = active?.controller
    val connected = controller?.uiState as? ConnectionUiState.Connected
    val terminal = connected?.terminal
    // Keyed on the active session, so switching tabs discards an open palette.
    var open by remember(active) { mutableStateOf(false) }
    OnToolbarRequest(request) {
        // A request opens the palette only with a terminal, an idle runner and no pending start; a
        // missing runner makes the comparison false.
        if (terminal != null && runner?.active == false && runner.pending == null) open = true
    }
    // No runbook library or runner provided: render nothing.
    if (manager == null || runner == null) return
    // Non-null when this tab already hosts a run, which switches the button into its run-panel
    // mode.
    val inRun = active?.id?.let { runner.runIn(it) }
    val enabled = toolbarActionEnabled(ToolbarAction.Runbook, active, resting = false)
    // The condition is true only while the action is enabled and no run is in this tab; the lambda
    // clears the open flag.
    CloseWhenUnavailable(enabled && inRun == null) { open = false }

    if (inRun != null) {
        // Already a run in this tab: the button reports it and opens its panel.
        val sessions = LocalSessions.current
        IconBtn(
            icon = "checklist",
            onClick = { sessions?.activeView = SessionView.Runbook },
            tint = if (runner.phase == RunbookPhase.AWAITING_CONFIRM) Garrinor.colors.cyanBright
            else Garrinor.colors.cyan,
            tooltip = stringResource(Res.string.runbook_run_open),
        )
        return
    }

    Box {
        IconBtn(
            icon = "checklist",
            onClick = { open = !open },
            tooltip = stringResource(Res.string.runbook_toolbar_tip),
            enabled = enabled,
        )
        // The null checks also smart-cast active and terminal for the pick handler below.
        if (open && enabled && active != null && terminal != null) {
            Popup(
                alignment = Alignment.TopEnd,
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true, dismissOnBackPress = true, dismissOnClickOutside = true),
            ) {
                // The start is requested with the session id, its terminal and controller, plus
                // the terminal's recording, then the popup closes.
                RunbookPalette(manager, onPick = { entry ->
                    runner.requestStart(
                        entry.runbook,
                        runbookTarget(active.id, terminal, active.controller),
                        terminal.recording,
                    )
                    open = false
                })
            }
        }
    }
}
