package app.garrinor.ui.terminal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import app.garrinor.shared.terminal.MouseButton
import app.garrinor.shared.terminal.MouseEventType
import app.garrinor.shared.terminal.TerminalPos
import app.garrinor.shared.terminal.TerminalState
import java.util.concurrent.CancellationException
import kotlin.time.TimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readSearchWindow(searchWindow: State<IntRange>): IntRange = searchWindow.value

internal fun readViewportSize(viewportSize: MutableState<IntSize>): IntSize = viewportSize.value

private fun writeViewportSize(viewportSize: MutableState<IntSize>, size: IntSize) {
    viewportSize.value = size
}

private fun readSessionState(sessionState: State<TerminalState>): TerminalState = sessionState.value

private fun readLayoutCoords(layoutCoords: MutableState<LayoutCoordinates?>): LayoutCoordinates? =
    layoutCoords.value

private fun writeLayoutCoords(
    layoutCoords: MutableState<LayoutCoordinates?>,
    coordinates: LayoutCoordinates?,
) {
    layoutCoords.value = coordinates
}

private fun readCopiedNonce(copiedNonce: MutableState<Int>): Int = copiedNonce.value

private fun writeCopiedNonce(copiedNonce: MutableState<Int>, value: Int) {
    copiedNonce.value = value
}

private fun readHoverPos(hoverPos: MutableState<TerminalPos?>): TerminalPos? = hoverPos.value

internal fun writeHoverPos(hoverPos: MutableState<TerminalPos?>, pos: TerminalPos?) {
    hoverPos.value = pos
}

private fun readLinkHover(linkHover: MutableState<Boolean>): Boolean = linkHover.value

internal fun writeLinkHover(linkHover: MutableState<Boolean>, hover: Boolean) {
    linkHover.value = hover
}

private fun readHoveredPath(hoveredPath: MutableState<HoveredPath?>): HoveredPath? = hoveredPath.value

internal fun writeHoveredPath(hoveredPath: MutableState<HoveredPath?>, path: HoveredPath?) {
    hoveredPath.value = path
}

internal fun readClickCount(clickCount: MutableState<Int>): Int = clickCount.value

internal fun writeClickCount(clickCount: MutableState<Int>, value: Int) {
    clickCount.value = value
}

internal fun readLastClickMark(lastClickMark: MutableState<TimeMark?>): TimeMark? = lastClickMark.value

internal fun writeLastClickMark(lastClickMark: MutableState<TimeMark?>, mark: TimeMark?) {
    lastClickMark.value = mark
}

internal fun readLastClickPos(lastClickPos: MutableState<TerminalPos?>): TerminalPos? = lastClickPos.value

internal fun writeLastClickPos(lastClickPos: MutableState<TerminalPos?>, pos: TerminalPos?) {
    lastClickPos.value = pos
}

private fun readSized(sized: MutableState<Boolean>): Boolean = sized.value

private fun writeSized(sized: MutableState<Boolean>, value: Boolean) {
    sized.value = value
}

/** `(x, y)` dp → cell via the shared pure grid hit-test. */
private fun TerminalScreenState.cellAt(metrics: TerminalMetrics, x: Float, y: Float): TerminalPos =
    cellAtOffset(x, y, metrics)

/** [cellAt] clamped onto the current screen snapshot: the row to its last line, the
 * column to at most the row's length. Unclamped when the snapshot is empty. */
private fun TerminalScreenState.posAt(metrics: TerminalMetrics, x: Float, y: Float): TerminalPos {
    val p = cellAt(metrics, x, y)
    val snap = screen
    // An empty snapshot is returned as is because coerceIn(0, -1) would throw on the empty range.
    if (snap.isEmpty()) return p
    // A point below the last line maps onto that line rather than past the snapshot.
    val row = p.row.coerceIn(0, snap.lastIndex)
    // The column may reach the row's size, one past its last cell, so a point right of the text
    // maps to the line end. On an 80-cell row, a far-right x gives col 80.
    return TerminalPos(row, p.col.coerceIn(0, snap[row].size))
}

/** Whether ctrl-hovering `pos` would find an openable link — the pointer-cursor
 * affordance. Pure hit-test, no side effects / events. */
private fun TerminalScreenState.linkUnderPos(pos: TerminalPos): Boolean =
    openableLinkAt(screen, pos.row, pos.col) != null

/** The ctrl+click-openable file path under `pos`, or null when the feature is
 * off (no [onOpenPath] wired), the row is outside the screen, or no candidate
 * sits there. */
private fun TerminalScreenState.filePathUnderPos(
    onOpenPath: ((String) -> Unit)?,
    pos: TerminalPos,
): TextLinkSpan? {
    onOpenPath ?: return null // nothing to hand a path to
    // The row is bounds-checked here because `pos` need not come from the clamped [posAt].
    val line = screen.getOrNull(pos.row) ?: return null
    return filePathSpanAt(line, pos.col)
}

/**
 * Recompute the ctrl+hover affordance at `pos`: the highlighted file-path
 * candidate plus the pointer-cursor flag. A link under the pointer wins over a
 * bare path, so no path is highlighted there.
 */
private fun TerminalScreenState.updateHoverAffordance(
    onOpenPath: ((String) -> Unit)?,
    hoveredPath: MutableState<HoveredPath?>,
    linkHover: MutableState<Boolean>,
    pos: TerminalPos,
    ctrl: Boolean,
) {
    val onLink = ctrl && linkUnderPos(pos)
    // A path is looked up only with ctrl held and no link under the pointer, so a link and a path
    // are never reported at the same spot.
    val path = if (ctrl && !onLink) filePathUnderPos(onOpenPath, pos) else null
    // The span is stored with its row so the highlight stays tied to the line it was found on.
    val newHover = path?.let { HoveredPath(pos.row, it) }
    writeHoveredPath(hoveredPath, newHover)
    // The pointer cursor shows for either an openable link or a highlighted path.
    writeLinkHover(linkHover, onLink || path != null)
}

/**
 * Report a mouse event at `(x, y)` to the session.
 *
 * Forwards the cell from [posAt], the held modifiers, and the raw `x`/`y`
 * offsets truncated to whole pixels and clamped to non-negative. Returns the
 * result of [reportMouse], so the caller can decide whether to consume the event.
 */
internal fun TerminalScreenState.reportMouseAt(
    metrics: TerminalMetrics,
    button: MouseButton,
    type: MouseEventType,
    x: Float,
    y: Float,
    shift: Boolean = false,
    alt: Boolean = false,
    ctrl: Boolean = false,
): Boolean = reportMouse(button, type, posAt(metrics, x, y), shift, alt, ctrl, x.toInt().coerceAtLeast(0), y.toInt().coerceAtLeast(0))

/**
 * Write the current non-empty selection to the system clipboard, then pulse the
 * copy-confirmation flash. A no-op when nothing is selected (no blank clobber).
 *
 * Launched on the given `clipboardScope`.
 */
internal fun TerminalScreenState.copySelection(
    clipboardScope: CoroutineScope,
    clipboard: SystemClipboard,
    copiedNonce: MutableState<Int>,
) {
    val text = selectedText() ?: return // nothing selected → no-op (no blank clobber)
    clipboardScope.launch {
        // Each CancellationException catch must stay ahead of the general Exception catch below
        // it, since it is an Exception subtype and would otherwise be swallowed.
        try {
            clipboard.write(text)
        } catch (e: CancellationException) {
            throw e // let cooperative cancellation unwind
        } catch (e: Exception) {
            return@launch // write failed — just don't flash
        }
        // Pulse only after a successful write; a failure here drops only the flash.
        try {
            // A counter rather than a flag means every copy writes a new value, so back-to-back
            // copies each retrigger the flash.
            copiedNonce.value += 1 // pulse the copy-confirmation overlay
        } catch (e: CancellationException) {
            throw e // still honour cooperative cancellation
        } catch (e: Exception) {
            // The clip write already succeeded, so drop only the flash.
        }
    }
}
