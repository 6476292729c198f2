package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.TermStyle
import app.garrinor.shared.terminal.highlight.HighlightKind

/** A run of text starting at column [col], covering [span], drawn in one
 *  [style]. */
data class GlyphRun(
  val col: Int,
  val text: String,
  val span: Int,
  val style: TermStyle,
  /** Highlight over the run; None when not given. */
  val kind: HighlightKind = HighlightKind.None,
)
