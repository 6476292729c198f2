package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.TermCell

/**
 * Builds a [RowText] incrementally from one or more rows of cells.
 *
 * Starts at the given capacity and grows (doubling plus one) only when it
 * overflows.
 */
internal class RowTextBuilder(capacity: Int, trackRows: Boolean) {
  private val text = StringBuilder(capacity)

  /** Per-index row numbers; allocated only when [trackRows] is set, otherwise every index counts as row 0. */
  private var rowOf: IntArray? = if (trackRows) IntArray(capacity) else null
  private var colOf = IntArray(capacity)
  private var n = 0

  /**
   * Appends [row]'s text, attributing every UTF-16 unit it contributes to
   * row [r] at its cell column; a cell with several units maps all of them
   * to the same column.
   */
  fun append(row: List<TermCell>, r: Int) {
    for (c in row.indices) {
      // One Char per UTF-16 unit, so both halves of a surrogate pair map to column c.
      for (ch in row[c].text) add(ch, r, c)
    }
  }

  /** [RowText] over everything appended so far, or null when nothing was. */
  fun build(): RowText? {
    if (n == 0) return null
    // The arrays may be longer than text; only the first n entries match real characters.
    return RowText(text.toString(), rowOf, colOf)
  }

  private fun add(ch: Char, r: Int, c: Int) {
    if (n == colOf.size) {
      // The +1 lets a zero capacity grow: 0, 1, 3, 7.
      colOf = colOf.copyOf(n * 2 + 1)
      // rowOf grows with colOf so both stay indexable at n.
      rowOf = rowOf?.copyOf(n * 2 + 1)
    }
    text.append(ch)
    rowOf?.set(n, r)
    colOf[n] = c
    n++
  }
}
