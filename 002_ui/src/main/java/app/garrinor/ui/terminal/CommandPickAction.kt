package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.CommandSuggestion

// Pick handler for a single suggestion row.
internal class CommandPickAction(
    private val onPick: (String) -> Unit,
    private val suggestion: CommandSuggestion,
) : () -> Unit {
    /**
     * The command text is passed on, not the suggestion itself.
     */
    override fun invoke() = onPick(suggestion.command)
}
