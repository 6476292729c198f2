/*
 * Pairs a row index with the link span hovered in that row.
 */
package app.garrinor.ui.terminal

data class HoveredPath(val row: Int, val span: TextLinkSpan)
