/*
 * Shows a context menu as a focusable popup while its state is open, placed at the center of the
 * state's rect. The popup's content stores its own focus and input-mode managers in state, and the
 * popup's key handler uses them to move focus between entries with the up and down arrows.
 * Dismissing the popup or clicking an entry sets the state to Closed, so the next composition
 * returns early and the popup is gone.
 */
package app.garrinor.ui.design

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuRepresentation
import androidx.compose.foundation.ContextMenuState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.rememberPopupPositionProviderAtPosition

/**
 * Custom `ContextMenuRepresentation` that draws the menu's entries as [MenuItem]s inside a
 * [MenuPanel] popup anchored at the center of the opened menu's rect.
 */
internal object GarrinorContextMenu : ContextMenuRepresentation {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun Representation(state: ContextMenuState, items: () -> List<ContextMenuItem>) {
        val status = state.status
        // Nothing is composed while the menu is closed; only the Open status carries the rect used
        // for placement.
        if (status !is ContextMenuState.Status.Open) return
        // Filled in from inside the popup so the key handler can move focus between the items
        // with the arrow keys.
        var localFocusManager: FocusManager? by mutableStateOf(null)
        var localInputModeManager: InputModeManager? by mutableStateOf(null)
        // For a rect from (100, 200) to (300, 260), the popup is anchored at (200, 230).
        val positionProvider = rememberPopupPositionProviderAtPosition(
            positionPx = status.rect.center,
        )
        Popup(
            popupPositionProvider = positionProvider,
            onDismissRequest = remember(state) {
                { state.status = ContextMenuState.Status.Closed }
            },
            properties = PopupProperties(focusable = true),
            onKeyEvent = remember(
                localInputModeManager,
                localFocusManager,
            ) {
                { keyEvent: KeyEvent ->
                    val direction = when {
                        // Only key-down events count, so one press moves focus once, not once on
                        // down and again on up.
                        keyEvent.type != KeyEventType.KeyDown -> null
                        keyEvent.key == Key.DirectionDown -> FocusDirection.Next
                        keyEvent.key == Key.DirectionUp -> FocusDirection.Previous
                        else -> null
                    }
                    // Arrow presses return true and are consumed; any other key returns false and
                    // passes on.
                    direction?.let {
                        // Keyboard input mode is requested before the focus move.
                        localInputModeManager?.requestInputMode(InputMode.Keyboard)
                        localFocusManager?.moveFocus(it)
                        true
                    } ?: false
                }
            },
        ) {
            // These are the popup's own composition locals, not the caller's; setting them changes
            // the keys of the remembered key handler, so it is rebuilt with the new managers.
            localFocusManager = LocalFocusManager.current
            localInputModeManager = LocalInputModeManager.current
            MenuPanel {
                items().forEach { item ->
                    MenuItem(label = item.label, onClick = remember(state, item) {
                        {
                            // The menu is closed first, then the entry's action runs.
                            state.status = ContextMenuState.Status.Closed
                            item.onClick()
                        }
                    })
                }
            }
        }
    }
}
