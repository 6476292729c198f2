/*
 * Bundles a cell grid, an optional cursor position, an alternate-screen flag and executed command
 * strings, which default to empty.
 */
package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.TermCell
import app.garrinor.shared.terminal.TerminalPos

data class HighlightSource(
    val screen: List<List<TermCell>>,
    val cursor: TerminalPos?,
    val altScreen: Boolean,
    val executedCommands: Set<String> = emptySet(),
)
