package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.TermCell

/**
 * One screen sample: the session [version], the grid size, the screen model and the cursor row,
 * bundled into a single value.
 */
internal data class AutoFitScreenRead(
    val version: Int,
    val cols: Int,
    val screen: List<List<TermCell>>,
    val rows: Int,
    val cursorRow: Int,
)
