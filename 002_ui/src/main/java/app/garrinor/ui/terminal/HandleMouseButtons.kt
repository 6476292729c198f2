/*
 * Forwards middle and right mouse-button presses, drags and releases to the terminal application,
 * or falls back to paste and copy when they are not reported. Each event is mapped to a cell with
 * posAt, and the reporting decision is made again for every event. The refs reported and lastPos
 * are set on a reported press, read by later Move and Release events, and cleared on Release. This
 * is how a drag keeps the button it started with and reports only cell changes.
 */
package app.garrinor.ui.terminal

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed

import app.garrinor.shared.terminal.MouseButton
import app.garrinor.shared.terminal.MouseEventType
import app.garrinor.shared.terminal.MouseTracking
import app.garrinor.shared.terminal.TerminalPos

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.internal.Ref

// Middle/right mouse buttons. With mouse reporting on (and Shift not held) the
// press, drag and release are forwarded to the application; otherwise middle
// pastes and right copies the selection.
internal suspend fun AwaitPointerEventScope.handleMouseButtons(
    closed: Boolean,
    terminalState: TerminalScreenState,
    reported: Ref.ObjectRef<MouseButton?>,
    lastPos: Ref.ObjectRef<TerminalPos?>,
    terminalMetrics: TerminalMetrics,
    clipboardScope: CoroutineScope,
    clipboard: SystemClipboard,
    copiedNonce: MutableState<Int>,
) {
    // The loop has no break or return, so it runs until the awaiting coroutine stops.
    while (true) {
        val event = awaitPointerEvent()
        // Mouse buttons only; the touch pointer is never a reporting client.
        val change = event.changes.firstOrNull { it.type == PointerType.Mouse } ?: continue
        if (closed) continue
        val mods = event.keyboardModifiers
        val reporting = terminalState.mouseTracking != MouseTracking.Off && !mods.isShiftPressed
        val x = change.position.x
        val y = change.position.y
        // This cell is compared with lastPos so that a drag reports once per cell crossed, not
        // once per pixel.
        val pos = terminalState.posAt(terminalMetrics, x, y)
        when (event.type) {
            PointerEventType.Press -> {
                val btn =
                    when {
                        // Tertiary is checked first, so if both middle and right are down, the
                        // press counts as Middle.
                        event.buttons.isTertiaryPressed -> MouseButton.Middle
                        event.buttons.isSecondaryPressed -> MouseButton.Right
                        else -> null
                    }
                // A left-only press is skipped without being consumed, which leaves it for other
                // pointer handlers.
                if (btn == null) continue
                if (reporting) {
                    terminalState.reportMouseAt(terminalMetrics, btn, MouseEventType.Press, x, y, mods.isShiftPressed, mods.isAltPressed, mods.isCtrlPressed)
                    // The button and cell are remembered so that the matching Move and Release
                    // events can be reported with the same button.
                    reported.element = btn
                    lastPos.element = pos
                } else if (btn == MouseButton.Middle) {
                    pastePrimaryOrClipboard(clipboardScope, terminalState, clipboard)
                } else {
                    terminalState.copySelection(clipboardScope, clipboard, copiedNonce)
                }
                change.consume()
            }
            PointerEventType.Move -> {
                // A Move with no reported button is ignored and left unconsumed.
                val btn = reported.element ?: continue
                // For example, a move inside the same cell yields an equal pos and sends nothing,
                // while crossing into the next cell sends one Drag.
                if (reporting && pos != lastPos.element) {
                    terminalState.reportMouseAt(
                        terminalMetrics,
                        btn,
                        MouseEventType.Drag,
                        x,
                        y,
                        mods.isShiftPressed,
                        mods.isAltPressed,
                        mods.isCtrlPressed,
                    )
                    lastPos.element = pos
                }
                // The Move is consumed even when no Drag is sent, because a reported button is
                // still held.
                change.consume()
            }
            PointerEventType.Release -> {
                val btn = reported.element ?: continue
                // If tracking was switched off or Shift was pressed before the release, no Release
                // is sent, but the state below is still cleared.
                if (reporting) terminalState.reportMouseAt(terminalMetrics, btn, MouseEventType.Release, x, y, mods.isShiftPressed, mods.isAltPressed, mods.isCtrlPressed)
                // Clearing both refs ends the drag, so following Moves stop at the null check.
                reported.element = null
                lastPos.element = null
                change.consume()
            }
        }
    }
}
