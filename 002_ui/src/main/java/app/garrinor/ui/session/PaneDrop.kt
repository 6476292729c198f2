package app.garrinor.ui.session

/** A resolved drop: which slot, relative to which pane, from which half. */
internal data class PaneDrop(
    val slot: PaneSlot,
    val overPaneId: String,
    val edge: PaneEdge,
)
