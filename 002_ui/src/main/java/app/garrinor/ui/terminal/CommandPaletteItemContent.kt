/*
 * Looks up the suggestion at the list index and draws it through CommandRow with a pick action
 * that reports its command.
 */
package app.garrinor.ui.terminal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily

import app.garrinor.shared.terminal.CommandSuggestion

// Content of one palette row in the lazy suggestion list.
internal class CommandPaletteItemContent(
    private val items: List<CommandSuggestion>,
    private val mono: FontFamily,
    private val onPick: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Keyed on callback and suggestion so the action is rebuilt only when either changes.
        val pick = remember(onPick, s) { CommandPickAction(onPick, s) }
        CommandRow(s, mono, pick)
    }
}
