package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.TerminalState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Drives one step of the density auto-fit per [AutoFitScreenRead]. Skipped once the auto-fit
 * has converged or is locked, once the session is closed, and for screens not laid out at the
 * expected column count. After the scale changes, further reads are ignored.
 */
internal class AutoFitCollector(
    private val stepped: Ref.BooleanRef,
    private val state: TerminalScreenState,
    private val expectedCols: Int,
    private val autoFitFloorScale: Float,
) : FlowCollector<AutoFitScreenRead> {
    override suspend fun emit(read: AutoFitScreenRead) {
        // stepped is shared and set only after the scale actually changes. After that, every later
        // read is dropped until it is reset.
        if (stepped.element) return // one step per screen
        if (state.autoFit.converged || state.autoFit.locked) return
        if (state.state.value is TerminalState.Closed) return
        // Only measure a screen laid out at the expected width.
        if (read.cols != expectedCols) return
        val before = state.autoFit.scale
        state.autoFit.onScreenSettled(
            gridNeedsShrink(read.screen, read.rows, read.cursorRow),
            autoFitFloorScale,
        )
        // Only mark the step when onScreenSettled changed the scale. A read that leaves the scale
        // unchanged keeps the collector open for the next read.
        if (state.autoFit.scale != before) stepped.element = true
    }
}
