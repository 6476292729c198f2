package app.garrinor.ui.terminal

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps the view pinned to the bottom as the grid grows, unless the user is reading
 * scrollback ([TerminalAutoScroll] policy). Skipped while a search match is active, so the
 * viewport is not pulled back to the bottom while the user steps through matches.
 */
internal class AutoScrollCollector(
    private val autoScroll: TerminalAutoScroll,
    private val scroll: ScrollState,
    private val state: TerminalScreenState,
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        // The first component is ignored; only the input version and the new maximum decide
        // whether to snap.
        val (_, inputVersion, max) = value
        // Snap only when the policy allows it and no search match is active; otherwise the scroll
        // position stays where the user left it.
        if (autoScroll.shouldSnap(scroll.value, max, inputVersion) && state.search.currentMatch == null) {
            scroll.scrollTo(max)
        }
    }
}
