/*
 * Works out and draws the two selection handles and the box the copy menu anchors to. All the
 * geometry comes from [selectionHandleAnchors], which multiplies cell positions by the cell size,
 * so hit testing, the menu box and the handles agree in content px. Drawing takes the anchor
 * already shifted by the scroll. Hit testing measures to the knob side of each handle: the top of
 * the start row and the bottom of the end row.
 */
package app.garrinor.ui.terminal

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import app.garrinor.shared.terminal.TerminalSelection

/**
 * Where the two selection handles attach, in content px: the top-left of the start cell and of the
 * (exclusive) end cell, which is the right edge of the last selected cell.
 */
internal fun selectionHandleAnchors(sel: TerminalSelection, m: TerminalMetrics): Pair<Offset, Offset> = Pair(
    Offset(sel.start.col * m.cellWidth, sel.start.row * m.cellHeight),
    Offset(sel.end.col * m.cellWidth, sel.end.row * m.cellHeight),
)

/** The box the copy menu anchors to, in content px: the rows of [sel] between its two anchors. */
internal fun selectionAnchorRect(sel: TerminalSelection, m: TerminalMetrics): Rect {
    // Both anchors are in the same content px, so the box lines up with what the handles show.
    val (start, end) = selectionHandleAnchors(sel, m)
    // Left and right use min and max because on a multi-row selection the end column can lie left
    // of the start. For example, start (row 2, col 10) and end (row 4, col 3) with cells 8 × 20
    // give left 24, right 80, top 40 and bottom 100.
    return Rect(
        left = minOf(start.x, end.x),
        top = start.y,
        right = maxOf(start.x, end.x),
        bottom = end.y + m.cellHeight,
    )
}

/**
 * The handle within [radiusPx] of [point] (content px), the nearer one when both are. The start
 * handle hangs above its row and the end handle below its row, so each is grabbed at that edge.
 */
internal fun hitTestSelectionHandle(
    point: Offset,
    sel: TerminalSelection,
    m: TerminalMetrics,
    radiusPx: Float,
): SelectionHandle? {
    val (start, end) = selectionHandleAnchors(sel, m)
    val toStart = (point - start).getDistance()
    // The end handle hangs below its row, so the distance is measured from the bottom edge of the
    // end row.
    val toEnd = (point - Offset(end.x, end.y + m.cellHeight)).getDistance()
    return when {
        toStart > radiusPx && toEnd > radiusPx -> null
        // A tie goes to START, so a point equally close to both picks the start handle.
        toStart <= toEnd -> SelectionHandle.START
        else -> SelectionHandle.END
    }
}

/**
 * Draws one handle for the anchor [center] (a cell's top-left, already shifted by the scroll): a
 * stem along the row and a knob of [radius], above the row for [SelectionHandle.START] and below
 * it for [SelectionHandle.END], so the two never cover the selected text.
 */
internal fun DrawScope.drawSelectionHandle(
    center: Offset,
    radius: Float,
    cellHeight: Float,
    which: SelectionHandle,
    color: Color,
) {
    // The stem runs the full height of the anchor's cell, with a stroke a third of the knob
    // radius.
    drawLine(color, center, Offset(center.x, center.y + cellHeight), strokeWidth = radius / 3f)
    val knobY = when (which) {
        // The centre sits one radius above the row top, so the knob's lowest point touches the row
        // without covering it.
        SelectionHandle.START -> center.y - radius
        SelectionHandle.END -> center.y + cellHeight + radius
    }
    drawCircle(color, radius, Offset(center.x, knobY))
}
