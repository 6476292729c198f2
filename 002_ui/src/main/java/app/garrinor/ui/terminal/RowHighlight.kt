package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.highlight.HighlightKind

/**
 * Frozen, disjoint, column-ordered highlight intervals for one row, looked up
 * per cell by binary search. Rows with no findings expose the shared empty
 * sentinel.
 */
class RowHighlight private constructor(
  private val starts: IntArray,
  private val ends: IntArray,
  private val kinds: Array<HighlightKind>,
) {
  /** [HighlightKind.None] when column [col] is not inside any finding span. */
  fun kindAt(col: Int): HighlightKind {
    var lo = 0
    var hi = starts.size - 1
    while (lo <= hi) {
      // Unsigned shift halves the sum even if lo + hi overflows Int.
      val mid = (lo + hi) ushr 1
      when {
        col < starts[mid] -> hi = mid - 1
        // Ends are exclusive: with spans [2,5) and [8,10), column 5 misses both and yields None.
        col >= ends[mid] -> lo = mid + 1
        else -> return kinds[mid]
      }
    }
    return HighlightKind.None
  }

  companion object {
    /**
     * Shared zero-length sentinel: hi starts at -1, so kindAt skips the loop and returns None.
     */
    val Empty: RowHighlight = RowHighlight(IntArray(0), IntArray(0), emptyArray())

    /** Builds from [spans], which must be disjoint and column-sorted for [kindAt]'s binary search. */
    internal fun of(spans: List<ColumnSpan>): RowHighlight = if (spans.isEmpty()) {
      // Every empty list gets this same instance.
      Empty
    } else {
      RowHighlight(
        starts = IntArray(spans.size) { spans[it].startCol },
        ends = IntArray(spans.size) { spans[it].endColExclusive },
        kinds = Array(spans.size) { spans[it].kind },
      )
    }
  }
}
