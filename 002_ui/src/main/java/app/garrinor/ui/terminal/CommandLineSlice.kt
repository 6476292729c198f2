package app.garrinor.ui.terminal

/**
 * Columns `[startCol, endColExclusive)` of [row].
 */
internal data class CommandLineSlice(
    val row: Int,
    val startCol: Int,
    val endColExclusive: Int,
)
