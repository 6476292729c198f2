/*
 * Pure layout functions for a tab's pane grid, which is a list of weighted rows, each holding
 * weighted cells. paneDrop turns a pane's edge into a slot. placePane inserts a new pane there by
 * halving the pane or row it lands beside. removePane drops a pane and spreads its room back over
 * the rest. The functions build new lists and copies and never mutate the rows they are given.
 */
package app.garrinor.ui.session

/** Where [paneId]'s [edge] puts a pane dropped there; null when [rows] hold no such pane. */
internal fun paneDrop(rows: List<PaneRow>, paneId: String, edge: PaneEdge): PaneDrop? {
    val r = rows.indexOfFirst { row -> row.cells.any { it.paneId == paneId } }
    if (r < 0) return null
    val c = rows[r].cells.indexOfFirst { it.paneId == paneId }
    // Left and Right pick a cell index in the same row; Top and Bottom pick a new row index. For
    // example, the pane at row 1, column 0 with Bottom gives NewRow(2).
    val slot = when (edge) {
        PaneEdge.Left -> PaneSlot.InRow(r, c)
        PaneEdge.Right -> PaneSlot.InRow(r, c + 1)
        PaneEdge.Top -> PaneSlot.NewRow(r)
        PaneEdge.Bottom -> PaneSlot.NewRow(r + 1)
    }
    return PaneDrop(slot, paneId, edge)
}

/** [rows] with pane [newId] placed at [drop]: it takes half the room of the pane it lands beside. */
internal fun placePane(rows: List<PaneRow>, drop: PaneDrop, newId: String): List<PaneRow> {
    val over = rows.indexOfFirst { row -> row.cells.any { it.paneId == drop.overPaneId } }
    // A drop over a pane that is no longer in [rows] leaves the layout unchanged.
    if (over < 0) return rows
    return when (val slot = drop.slot) {
        is PaneSlot.InRow -> rows.mapIndexed { r, row ->
            if (r != slot.row) return@mapIndexed row
            // Example: a cell of weight 0.6 becomes two cells of 0.3 each, so the row's total
            // stays the same before floored is applied.
            val half = row.cells.first { it.paneId == drop.overPaneId }.weight / 2
            val cells = row.cells.map { if (it.paneId == drop.overPaneId) it.copy(weight = half) else it }
                .toMutableList().apply { add(slot.column.coerceIn(0, size), PaneCell(newId, half)) }
            row.copy(cells = cells.floored({ it.weight }, { c, w -> c.copy(weight = w) }))
        }
        is PaneSlot.NewRow -> {
            // A new row halves the row that holds the target pane, not whichever row sits at
            // slot.row.
            val half = rows[over].weight / 2
            rows.mapIndexed { r, row -> if (r == over) row.copy(weight = half) else row }
                .toMutableList()
                .apply { add(slot.row.coerceIn(0, size), PaneRow(listOf(PaneCell(newId, 1f)), half)) }
                .floored({ it.weight }, { row, w -> row.copy(weight = w) })
        }
    }
}

/** [rows] without pane [paneId]; the others grow into its room, an emptied row goes. */
internal fun removePane(rows: List<PaneRow>, paneId: String): List<PaneRow> =
    rows.mapNotNull { row ->
        val cells = row.cells.filterNot { it.paneId == paneId }
        when {
            // A row whose last pane is removed is dropped, and the surviving rows are rescaled
            // below.
            cells.isEmpty() -> null
            // A row that never held the pane is kept as it is.
            cells.size == row.cells.size -> row
            else -> row.copy(cells = cells.rescaled({ it.weight }, { c, w -> c.copy(weight = w) }))
        }
    }.rescaled({ it.weight }, { row, w -> row.copy(weight = w) })
