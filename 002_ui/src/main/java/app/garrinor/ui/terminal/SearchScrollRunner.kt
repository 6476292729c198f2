/*
 * Turns the search navigation version, match index and viewport height into a flow and passes each
 * change to a new SearchScrollCollector.
 */
package app.garrinor.ui.terminal

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.IntSize

/**
 * Runs the search auto-scroll: a snapshotFlow of `(navVersion, index, viewport height)`
 * collected by [SearchScrollCollector].
 */
internal class SearchScrollRunner(
    private val state: TerminalScreenState,
    private val viewportSize: MutableState<IntSize>,
    private val scroll: ScrollState,
    private val paddingPx: Float,
    private val metrics: TerminalMetrics,
) {
    /**
     * Suspends for as long as collection runs, and each call starts with a fresh collector.
     */
    suspend fun run() {
        // snapshotFlow re-emits only when this triple differs from the previous one.
        snapshotFlow {
            Triple(state.search.navVersion, state.search.index, viewportSize.value.height)
        }.collect(SearchScrollCollector(state = state, scroll = scroll, paddingPx = paddingPx, metrics = metrics))
    }
}
