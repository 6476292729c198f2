package app.garrinor.ui.session

/**
 * Where a drop would land, independent of screen position. Kept separate from [PaneEdge] (which
 * half of one pane) so the grid arithmetic never touches pixels.
 */
internal sealed interface PaneSlot {
    /** A new row at grid-row [row]. */
    data class NewRow(val row: Int) : PaneSlot

    /** A new column inside grid-row [row], at horizontal index [column]. */
    data class InRow(val row: Int, val column: Int) : PaneSlot
}
