package app.garrinor.ui.session

import androidx.compose.runtime.Immutable

/** One pane's place in its [PaneRow]: the pane and its share of the row's width. */
@Immutable
internal data class PaneCell(val paneId: String, val weight: Float)
