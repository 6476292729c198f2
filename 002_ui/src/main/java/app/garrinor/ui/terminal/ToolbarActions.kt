/*
 * Fixes the order of the pane toolbar's actions and decides which of them can run.
 * toolbarActionEnabled checks needsSession first, then the resting flag, then a controller on the
 * active tab. It then requires a Connected state holding a live terminal, and finally SFTP support
 * for the file and monitor actions.
 */
package app.garrinor.ui.terminal

import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.session.Session

/** The order the pane toolbar shows its actions in, left to right; the overflow menu keeps it. */
val TOOLBAR_ROW_ORDER: List<ToolbarAction> = listOf(
    ToolbarAction.Files,
    ToolbarAction.Monitor,
    ToolbarAction.Snippets,
    ToolbarAction.Runbook,
    ToolbarAction.Record,
    ToolbarAction.Share,
    ToolbarAction.Play,
)

/**
 * Whether [action] can run now. Global actions always can. The others need the [active] tab's
 * focused pane live in a terminal, and none while the workspace is [resting] (nothing in it to act
 * on); files and the monitor also need a session over SSH.
 */
fun toolbarActionEnabled(action: ToolbarAction, active: Session?, resting: Boolean): Boolean {
    if (!action.needsSession) return true
    if (resting) return false
    val controller = active?.controller ?: return false
    // Any state other than Connected carries no terminal, so the action is off.
    val terminal = (controller.uiState as? ConnectionUiState.Connected)?.terminal ?: return false
    if (!terminal.isLive) return false
    return when (action) {
        ToolbarAction.Files, ToolbarAction.Monitor -> controller.supportsSftp
        else -> true
    }
}
