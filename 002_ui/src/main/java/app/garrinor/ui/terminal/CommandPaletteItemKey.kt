/*
 * Turns a per-suggestion key function into an index-based one by looking up items[index].
 */
package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.CommandSuggestion

internal class CommandPaletteItemKey(
    private val key: (CommandSuggestion) -> Any,
    private val items: List<CommandSuggestion>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
