/*
 * Keeps pane input mirroring in step with the tabs. The composable rebuilds, per tab, its sync
 * flag and its live terminals. A DisposableEffect keyed on that list installs the mirrors through
 * bindPaneSync and clears them when the list changes or the binder leaves composition. Each
 * terminal's inputMirror forwards its input to its siblings.
 */
package app.garrinor.ui.session

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import app.garrinor.ui.terminal.MirroredInput
import app.garrinor.ui.terminal.TerminalScreenState

/**
 * Pane sync: in each tab of [sessions] with [Session.paneSync] on, what is typed or pasted in one
 * pane's terminal is typed into the tab's other live panes too. It follows the tabs as they open,
 * close and connect.
 */
@Composable
fun PaneSyncBinder(sessions: SessionsController?) {
    // Read here, so that a tab, pane or sync change binds anew.
    val groups = sessions?.tabs.orEmpty().map { tab -> tab.paneSync to tab.panes.mapNotNull { it.liveTerminal } }
    // When the groups change, onDispose first clears every old terminal's mirror, and only then
    // are the new groups bound.
    DisposableEffect(groups) {
        // A tab with fewer than two live terminals gets no mirror, even with sync on.
        groups.forEach { (sync, terminals) -> bindPaneSync(terminals, sync && terminals.size > 1) }
        onDispose { groups.forEach { (_, terminals) -> bindPaneSync(terminals, false) } }
    }
}

/** Mirrors each of [terminals]' input into the others while [on]. */
internal fun bindPaneSync(terminals: List<TerminalScreenState>, on: Boolean) {
    // The `!==` identity check leaves out only the terminal itself, so each sibling receives the
    // text once.
    terminals.forEach { terminal ->
        terminal.inputMirror = if (!on) null else { text, kind ->
            // Sent on unmirrored, or the siblings would echo it back round.
            terminals.filter { it !== terminal }.forEach { other ->
                when (kind) {
                    MirroredInput.Typed -> other.typeInput(text, mirrored = false)
                    MirroredInput.Pasted -> other.paste(text, mirrored = false)
                }
            }
        }
    }
}
