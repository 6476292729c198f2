package app.garrinor.ui.session

/** Which half of a pane a drop landed in. */
enum class PaneEdge { Top, Bottom, Left, Right }
