package app.garrinor.ui.terminal

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.areAnyPressed

import app.garrinor.shared.terminal.MouseButton
import app.garrinor.shared.terminal.MouseEventType
import app.garrinor.shared.terminal.MouseTracking
import app.garrinor.shared.terminal.TerminalPos

import kotlin.jvm.internal.Ref

// Reports buttonless pointer motion while any-event mouse tracking is on.
// `buttons.areAnyPressed` drops Moves that belong to a drag, and lastHover
// dedups per cell so a still pointer emits nothing.
internal suspend fun AwaitPointerEventScope.trackHoverMotion(
    closed: Boolean,
    terminalState: TerminalScreenState,
    lastHover: Ref.ObjectRef<TerminalPos>,
    terminalMetrics: TerminalMetrics,
) {
    while (true) {
        val event = awaitPointerEvent()
        // Events are still awaited and dropped while tracking is not AnyEvent, so the loop keeps
        // draining them.
        if (closed || terminalState.mouseTracking != MouseTracking.AnyEvent) continue
        if (event.type != PointerEventType.Move || event.buttons.areAnyPressed) {
            continue
        }
        // Only a change whose pointer is up is reported; an event with none is skipped.
        val change = event.changes.firstOrNull { !it.pressed } ?: continue
        val pos = terminalState.posAt(terminalMetrics, change.position.x, change.position.y)
        // lastHover is set only after a report, so motion within one cell sends nothing.
        if (pos != lastHover.element) {
            terminalState.reportMouseAt(
                terminalMetrics,
                MouseButton.Left,
                MouseEventType.Move,
                change.position.x,
                change.position.y,
            )
            lastHover.element = pos
        }
    }
}
