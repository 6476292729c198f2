package app.garrinor.ui.terminal

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import app.garrinor.shared.terminal.MouseButton
import app.garrinor.shared.terminal.MouseEventType
import app.garrinor.shared.terminal.MouseTracking

/**
 * Trackpad/mouse-wheel handler on the Initial pass. Consumes the scroll events it handles so
 * they don't reach later handlers.
 *
 * Dispatch: mouse protocol reported by the app (independent of altScreen) — wheel button at
 * cell; else alt-screen → 3 arrows (interactive TUI without mouse tracking — less, man, vim);
 * else local scrollback (event left untouched).
 */
internal class TerminalWheelScroll(
    private val closed: Boolean,
    private val state: TerminalScreenState,
    private val metrics: TerminalMetrics,
) {
    suspend fun AwaitPointerEventScope.run() {
        while (true) {
            // The Initial pass sees the event before later passes do, so consuming it here keeps
            // it from scrolling local scrollback.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type != PointerEventType.Scroll) continue
            // Closed session: leave the event to later passes.
            if (closed) continue
            // Mouse reporting takes priority over the alt-screen arrow fallback whenever the app
            // has enabled any tracking mode.
            val mouseMode = state.mouseTracking != MouseTracking.Off
            // Continuing without consuming lets the scroll container handle the event as local
            // scrollback.
            if (!mouseMode && !state.altScreen) continue // local scrollback — left to later passes
            val change = event.changes.firstOrNull() ?: continue
            val dy = change.scrollDelta.y
            // A purely horizontal scroll sends nothing, but the event is still consumed below.
            if (dy != 0f) {
                // Negative delta = up (toward earlier output).
                val up = dy < 0f
                if (mouseMode) {
                    state.reportMouseAt(
                        metrics,
                        if (up) MouseButton.WheelUp
                        else MouseButton.WheelDown,
                        MouseEventType.Press,
                        change.position.x,
                        change.position.y,
                    )
                } else {
                    // Alt screen: arrow keys scroll the pager/editor (less, man, vim). The
                    // sequence follows Application Cursor Keys mode (DECCKM).
                    val seq = arrowSequence(
                        if (up) ArrowKey.Up else ArrowKey.Down,
                        state.applicationCursorKeys,
                    )
                    // Every nonzero event sends exactly three arrows, whatever the size of the
                    // delta.
                    repeat(3) { state.send(seq) } // one click = 3 steps
                }
            }
            // This is reached on both the mouse and alt-screen paths, including zero-delta events,
            // so later handlers never scroll scrollback underneath the app.
            event.changes.forEach { it.consume() }
        }
    }
}
