package app.garrinor.ui.session

import androidx.compose.runtime.Immutable

/** One row of pane cells and its weight in the grid. */
@Immutable
internal data class PaneRow(val cells: List<PaneCell>, val weight: Float)
