package app.garrinor.ui.terminal

import kotlin.ranges.IntRange

/**
 * A frozen display row: [text] is what [RowTextBuilder] joined, and the
 * private mapping arrays tie each UTF-16 index of that text back to the
 * row and cell column it came from.
 *
 * [rowOf] is null when rows were not tracked; every index then belongs to
 * row 0 and [colOf] alone carries the mapping.
 */
class RowText(
  /** The joined text of the appended cells. */
  val text: String,
  private val rowOf: IntArray?,
  private val colOf: IntArray,
) {
  /** Column of the cell that contributed the UTF-16 unit at [index] in [text]. */
  fun column(index: Int): Int = colOf[index]

  /** Row that contributed the UTF-16 unit at [index]; 0 when rows are not tracked ([rowOf] is null). */
  fun rowAt(index: Int): Int = rowOf?.get(index) ?: 0

  /**
   * Columns `[leftCol, rightCol]` covered by this text between
   * [start, endExclusive), restricted to [row] only, or null when none of
   * those indices belong to [row].
   */
  fun columnsOn(row: Int, start: Int, endExclusive: Int): IntRange? {
    // Untracked rows all count as row 0, so the range runs from the first index's column to the
    // last one's.
    if (rowOf == null) return if (row == 0) IntRange(colOf[start], colOf[endExclusive - 1]) else null
    var lo = -1
    var hi = -1
    for (i in start until endExclusive) {
      // Indices from other rows are skipped, so a span crossing a row break keeps only this row's
      // part.
      if (rowOf[i] != row) continue
      // lo comes from the first matching index and hi from the last, so the range follows index
      // order.
      if (lo < 0) lo = colOf[i]
      hi = colOf[i]
    }
    // Example: rowOf [0,1,1], colOf [4,0,1], row 1 over [0,3) gives 0..1.
    return if (lo < 0) null else IntRange(lo, hi)
  }
}
