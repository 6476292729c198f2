/*
 * Keeps the hovered cell, the link-hover flag and the hovered path in step with pointer events.
 * Each event's position is mapped to a cell with posAt, and updateHoverAffordance then sets the
 * link and path state from that cell, the Ctrl key and onOpenPath.
 */
package app.garrinor.ui.terminal

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.input.pointer.isCtrlPressed

import app.garrinor.shared.terminal.TerminalPos

// Tracks the hovered cell and the link/path hover affordance. Exit clears
// everything; Enter/Move with a button held clears only the affordance.
internal suspend fun AwaitPointerEventScope.updateHoverState(
    hoverPos: MutableState<TerminalPos?>,
    linkHover: MutableState<Boolean>,
    hoveredPath: MutableState<HoveredPath?>,
    terminalState: TerminalScreenState,
    terminalMetrics: TerminalMetrics,
    onOpenPath: ((String) -> Unit)?,
) {
    // The loop never breaks, so it stays active as long as its coroutine runs.
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            PointerEventType.Exit -> {
                hoverPos.value = null
                linkHover.value = false
                hoveredPath.value = null
            }
            PointerEventType.Move, PointerEventType.Enter -> {
                // While a button is held, for example during a drag, hoverPos keeps its last cell,
                // and only the link and path state is reset.
                if (event.buttons.areAnyPressed) {
                    linkHover.value = false
                    hoveredPath.value = null
                    continue
                }
                // The first change is taken whatever its pointer type, so touch pointers update
                // hover here too.
                val change = event.changes.firstOrNull() ?: continue
                val pos = terminalState.posAt(terminalMetrics, change.position.x, change.position.y)
                hoverPos.value = pos
                // Ctrl is sampled only on these Move and Enter events, so pressing Ctrl takes
                // effect at the next pointer movement.
                terminalState.updateHoverAffordance(
                    onOpenPath,
                    hoveredPath,
                    linkHover,
                    pos,
                    event.keyboardModifiers.isCtrlPressed,
                )
            }
        }
    }
}
