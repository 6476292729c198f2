package app.garrinor.ui.terminal

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.UriHandler

import app.garrinor.shared.terminal.MouseButton
import app.garrinor.shared.terminal.MouseEventType
import app.garrinor.shared.terminal.MouseTracking
import app.garrinor.shared.terminal.TerminalPos

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope

/**
 * Pointer handling for one press — mouse selection with multi-click and mouse reporting,
 * plus touch long-press / handle selection.
 */
internal suspend fun AwaitPointerEventScope.terminalPointerGesture(
    textToolbar: TextToolbar,
    focusRequester: FocusRequester,
    state: TerminalScreenState,
    onOpenPath: ((String) -> Unit)?,
    imeInput: Boolean,
    imeFocusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    metrics: TerminalMetrics,
    uriHandler: UriHandler,
    lastClickPos: MutableState<TerminalPos?>,
    lastClickMark: MutableState<TimeMark?>,
    clickCount: MutableState<Int>,
    clipboardScope: CoroutineScope,
    handleTouchRadiusPx: Float,
    layoutCoords: MutableState<LayoutCoordinates?>,
    clipboard: SystemClipboard,
    copiedNonce: MutableState<Int>,
) {
    /**
     * A selection just committed: open the copy menu next to it and publish it to PRIMARY,
     * or drop an empty one.
     */
    fun finishSelection() {
        // True when there is no selection or it is empty. Either way nothing is shown or
        // published.
        if (state.selection?.isEmpty != false) state.clearSelection()
        else {
            showCopyMenu(state, metrics, textToolbar, layoutCoords, clipboardScope, clipboard, copiedNonce)
            publishPrimary(state, clipboardScope)
        }
    }
    // requireUnconsumed = false lets a press that another handler already consumed still start a
    // gesture here.
    var down = awaitFirstDown(requireUnconsumed = false)
    textToolbar.hide() // a fresh touch dismisses an open copy menu
    if (down.type != PointerType.Mouse) {
        // Touch. A drag grabbing either selection handle moves that endpoint; otherwise
        // press-hold selects a word and drags to extend, and a plain tap (with IME input)
        // focuses the soft keyboard.
        val liveSelection = state.selection
        val onHandle = liveSelection?.let { hitTestSelectionHandle(down.position, it, metrics, handleTouchRadiusPx) }
        if (onHandle != null) {
            drag(down.id) { change ->
                change.consume()
                val pos = state.posAt(metrics, change.position.x, change.position.y)
                if (onHandle == SelectionHandle.START) state.moveSelectionStart(pos)
                else state.moveSelectionEnd(pos)
            }
            finishSelection()
            return
        }
        val held = awaitLongPressOrCancellation(down.id)
        if (held == null) {
            // No long press: if the finger was lifted, treat it as a tap that brings up
            // the soft keyboard.
            if (imeInput) {
                // awaitLongPressOrCancellation also returns null when the press is cancelled, not
                // just lifted. The keyboard is shown only if this pointer is no longer pressed.
                val released = currentEvent.changes.none { it.id == down.id && it.pressed }
                if (released) {
                    imeFocusRequester.requestFocus()
                    keyboard?.show()
                }
            }
            return
        }
        // The long-press point picks the word. Dragging afterwards extends from that word.
        state.selectWordAt(state.posAt(metrics, held.position.x, held.position.y))
        drag(held.id) { extended ->
            extended.consume()
            state.extendSelection(state.posAt(metrics, extended.position.x, extended.position.y))
        }
        finishSelection()
        return
    }
    // --- Mouse ---
    focusRequester.requestFocus()
    // Modifiers are read once at the press and reused for every report of this gesture.
    val modifiers = currentEvent.keyboardModifiers
    val shift = modifiers.isShiftPressed
    // Mouse-tracking apps own the mouse when tracking is on — report the click to them,
    // unless Shift is held, which forces local selection.
    if (state.mouseTracking == MouseTracking.Off || shift) {
        val pos = state.posAt(metrics, down.position.x, down.position.y)
        // Ctrl+click opens the link under the cell, or else the file path under it when
        // there is a handler for paths, instead of starting a selection.
        if (modifiers.isCtrlPressed) {
            val link = openableLinkAt(state.screen, pos.row, pos.col)
            if (link != null) {
                // A failure to open the link is ignored. The click is still consumed and does not
                // start a selection.
                runCatching { uriHandler.openUri(link) }
                down.consume()
                return
            }
            val path = state.filePathUnderPos(onOpenPath, pos)
            // The onOpenPath check makes the call below possible on the nullable handler.
            if (path != null && onOpenPath != null) {
                onOpenPath(path.uri)
                down.consume()
                return
            }
        }
        // Click-count state machine for double/triple-click selection.
        val last = lastClickMark.value
        // A click counts as the next in a series only on the same cell and within 350 ms of the
        // previous one. Any other click resets the count to 1.
        val sameSpotFast = lastClickPos.value == pos && last != null && last.elapsedNow() < DOUBLE_CLICK_MS.milliseconds
        clickCount.value = if (sameSpotFast) clickCount.value + 1 else 1
        lastClickMark.value = TimeSource.Monotonic.markNow()
        lastClickPos.value = pos
        // Three-click cycle on the count: 1 → 0 (plain drag), 2 → 1 (word), 3 → 2 (line), and a
        // fourth fast click gives 0 again, so clicking keeps cycling plain, word, line.
        when ((clickCount.value - 1) % 3) {
            1 -> {
                state.selectWordAt(pos)
                publishPrimary(state, clipboardScope)
            } // double-click → word
            2 -> {
                state.selectLineAt(pos)
                publishPrimary(state, clipboardScope)
            } // triple-click → line
            else -> {
                state.beginSelection(pos)
                val dragged = drag(down.id) { extended ->
                    extended.consume()
                    state.extendSelection(state.posAt(metrics, extended.position.x, extended.position.y))
                }
                // drag returns true when the gesture ends with all pointers up and false when it
                // is cancelled. A cancelled drag drops the selection.
                if (dragged) {
                    // Treat an empty drag (released back on the start cell) as a deselect.
                    if (state.selection?.isEmpty != false) state.clearSelection()
                } else {
                    state.clearSelection()
                }
                publishPrimary(state, clipboardScope)
            }
        }
        return
    }
    // Tracking app owns the mouse: report the press, then drags on cell-change, then the
    // release.
    val ctrl = modifiers.isCtrlPressed
    val alt = modifiers.isAltPressed
    state.reportMouseAt(metrics, MouseButton.Left, MouseEventType.Press, down.position.x, down.position.y, shift, alt, ctrl)
    down.consume()
    // Starts at the press cell, so the first Drag report needs a move off that cell.
    var lastReported = state.posAt(metrics, down.position.x, down.position.y)
    while (true) {
        val ev = awaitPointerEvent()
        // Events for other pointers are skipped. Only this press's pointer drives the Drag and
        // Release reports.
        val change = ev.changes.firstOrNull { it.id == down.id } ?: continue
        if (change.pressed) {
            val pos = state.posAt(metrics, change.position.x, change.position.y)
            // Drags are reported only when the pointer enters a new cell. Movement within one cell
            // sends nothing.
            if (pos != lastReported) {
                state.reportMouseAt(metrics, MouseButton.Left, MouseEventType.Drag, change.position.x, change.position.y, shift, alt, ctrl)
                lastReported = pos
            }
            change.consume()
        } else {
            state.reportMouseAt(metrics, MouseButton.Left, MouseEventType.Release, change.position.x, change.position.y, shift, alt, ctrl)
            change.consume()
            return
        }
    }
}
