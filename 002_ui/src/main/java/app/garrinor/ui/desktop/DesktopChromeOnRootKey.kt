package app.garrinor.ui.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.design.ModalPresence
import app.garrinor.ui.host.ProdConnectRequest
import app.garrinor.ui.host.prodGuardDialogOpen
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.snippet.SnippetManager

/**
 * The desktop root key dispatcher: routes key-down events to desktop shortcuts and snippet hotkeys,
 * unless a modal, overlay or connect guard currently owns the keyboard.
 */
internal class DesktopChromeOnRootKey(
    private val state: DesktopDesignState,
    private val sessions: SessionsController?,
    private val lockAction: State<() -> Unit>,
    private val snippets: SnippetManager?,
    private val prodConnectState: MutableState<ProdConnectRequest?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is handled, so a shortcut runs once per press; key-up and repeats of other
        // types go unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        // While any modal is open only shortcuts that survive a modal are run; every other key is
        // left to the dialog.
        if (ModalPresence.openCount > 0) {
            val shortcut =
                matchDesktopShortcut(
                    event.isCtrlPressed,
                    event.isShiftPressed,
                    event.isAltPressed,
                    event.isMetaPressed,
                    event.key,
                )
            // Consumed only when the shortcut survives a modal and actually ran; otherwise the
            // open dialog gets the key.
            return shortcut != null && survivesModal(shortcut) &&
                runDesktopShortcut(shortcut, state, sessions, lockAction.value)
        }
        // A live app overlay owns its own keyboard.
        if (state.appOverlay != null) return false
        // Overlays and dialogs draw over a still-mounted workspace pane; without this guard a
        // global shortcut could fire underneath them.
        if (
            state.modalOpen ||
            state.settingsOpen ||
            state.sshImportOpen ||
            state.rdpImportOpen ||
            state.commandPaletteOpen ||
            state.broadcastOpen ||
            state.castRecording != null ||
            snippets?.pendingRun != null
        ) {
            return false
        }
        // A pending production connect prompt or an open prod guard dialog owns input.
        if (prodConnectState.value != null) return false
        // Checked against the active session only; with no sessions controller null is passed.
        if (prodGuardDialogOpen(sessions?.active)) return false
        val shortcut =
            matchDesktopShortcut(
                event.isCtrlPressed,
                event.isShiftPressed,
                event.isAltPressed,
                event.isMetaPressed,
                event.key,
            )
        // Desktop shortcuts win: a snippet hotkey on the same chord fires only when the shortcut
        // is unmatched or declines.
        if (shortcut != null && runDesktopShortcut(shortcut, state, sessions, lockAction.value)) return true
        return runSnippetHotkey(event, snippets, sessions)
    }
}
