/*
 * Handles key events for the command palette: on a key-down Enter it picks the first suggestion's
 * command and consumes the event, while every other event passes through unhandled.
 */
package app.garrinor.ui.terminal

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import app.garrinor.shared.terminal.CommandSuggestion

internal class CommandPaletteKeyHandler(
    private val suggestions: List<CommandSuggestion>,
    private val onPick: (String) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events are ignored, so one Enter press picks only once.
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key == Key.Enter) {
            // Enter is consumed even when there is nothing to pick.
            suggestions.firstOrNull()?.let { top -> onPick(top.command) }
            return true
        }
        return false
    }
}
