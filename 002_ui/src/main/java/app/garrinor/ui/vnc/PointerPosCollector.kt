package app.garrinor.ui.vnc

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.flow.FlowCollector

internal class PointerPosCollector(
    private val latestPointer: LatestPointer,
    private val pointerPos: MutableState<Offset?>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Waits for a frame, then copies whatever pointer position is newest at that moment. A null
        // take (already taken by an earlier tick) leaves the last drawn position unchanged.
        withFrameNanos { }
        latestPointer.take()?.let { pointerPos.value = it }
    }
}
