package app.garrinor.ui.terminal

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Scrolls the current in-grid match into view when the user steps between matches (`next()`
 * / `prev()`). Sources on `(navVersion, index, viewportHeightPx)`. Two tricks:
 * - Emit on `navVersion` — otherwise `next()` on a single-match query rewrites the same
 *   `state.index = 0` and the snapshotFlow won't fire (value unchanged), and the viewport
 *   stays put.
 * - Re-dedupe on `(navVersion, index)` — the viewport height changes on layout passes;
 *   the scroll must happen once per nav.
 */
internal class SearchScrollCollector(
    private val state: TerminalScreenState,
    private val scroll: ScrollState,
    private val paddingPx: Float,
    private val metrics: TerminalMetrics,
) : FlowCollector<Triple<Int, Int, Int>> {
    /**
     * Null until the first scroll, so the first emission that has a match and a laid-out viewport
     * always scrolls.
     */
    private var lastSelection: Pair<Int, Int>? = null
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        val (navVersion, index, viewportHeightPx) = value
        val match = state.search.currentMatch
        // Zero height means the viewport is not laid out yet. The selection is not recorded then,
        // so the next height change retries the same navigation.
        if (match != null && viewportHeightPx != 0) {
            val selection = navVersion to index
            if (selection == lastSelection) return
            lastSelection = selection
            // The visible height excludes top and bottom padding but is never below one cell
            // height. This keeps it positive on a very small viewport.
            val target = scrollToRow(
                match.row,
                scroll.value,
                (viewportHeightPx - 2 * paddingPx).coerceAtLeast(metrics.cellHeight),
                scroll.maxValue,
                metrics.cellHeight,
            )
            // A null target leaves the viewport where it is.
            if (target != null) scroll.scrollTo(target)
        }
    }
}
