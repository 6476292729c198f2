package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.highlight.HighlightKind

/** A half-open [startCol, endColExclusive) on-screen column run carrying a
 *  [HighlightKind]. */
internal data class ColumnSpan(
    val startCol: Int,
    val endColExclusive: Int,
    val kind: HighlightKind,
)
