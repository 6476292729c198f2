/*
 * Key function that yields null for every suggestion, whatever its content.
 */
package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.CommandSuggestion

internal object CommandPaletteItemKeyDefault : (CommandSuggestion) -> String? {
    override fun invoke(suggestion: CommandSuggestion): String? = null
}
