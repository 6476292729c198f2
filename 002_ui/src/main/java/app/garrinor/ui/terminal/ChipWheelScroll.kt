package app.garrinor.ui.terminal

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Turns mouse-wheel events into horizontal scrolling of the chip row.
internal suspend fun AwaitPointerEventScope.chipWheelScroll(
    chipScope: CoroutineScope,
    chipScroll: ScrollState,
) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type != PointerEventType.Scroll) continue
        val change = event.changes.firstOrNull() ?: continue
        val d = change.scrollDelta
        // Prefer the vertical wheel delta, fall back to the horizontal one.
        val delta = if (d.y != 0f) d.y else d.x
        if (delta == 0f) continue
        // scrollBy suspends, so it runs in chipScope and this loop keeps reading events; a wheel
        // delta of 1.0 scrolls 64 px.
        chipScope.launch { chipScroll.scrollBy(delta * 64f) }
        // Reached only for a nonzero delta, so a zero-delta scroll is left unconsumed.
        event.changes.forEach { it.consume() }
    }
}
