/*
 * Maps a list index to the content type that contentType gives for the suggestion there.
 */
package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.CommandSuggestion

internal class CommandPaletteItemType(
    private val contentType: (CommandSuggestion) -> Any?,
    private val items: List<CommandSuggestion>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
