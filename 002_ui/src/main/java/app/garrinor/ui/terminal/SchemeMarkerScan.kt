package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.TermCell

/**
 * Stream-carried detector for the `://` token. The last two characters carry
 * across calls, so a marker split between consecutive rows is still found.
 */
internal class SchemeMarkerScan {
  /**
   * Both start as spaces, so no marker is reported before three real characters.
   */
  private var p2 = ' '
  private var p1 = ' '
  fun accept(row: List<TermCell>): Boolean {
    for (cell in row) {
      for (ch in cell.text) {
        // Returns before updating p2 and p1, so the characters after a match are not carried.
        if (p2 == ':' && p1 == '/' && ch == '/') return true
        p2 = p1
        p1 = ch
      }
    }
    return false
  }
}
