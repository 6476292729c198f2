package app.garrinor.ui.sftp

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import kotlin.jvm.internal.Ref

/**
 * Press handling on [LiveFileRow].
 *
 * - **Plain press** → call [currentPress].
 * - **Two presses within 350 ms** → also call [currentDouble], then reset
 *   the timer so a third press does not count as another double click.
 * - **Secondary-button press** → ignored here; the rubber-band handler
 *   takes care of it.
 */
internal suspend fun AwaitPointerEventScope.awaitFilePress(
    lastDownMs: Ref.LongRef,
    currentPress: State<() -> Unit>,
    currentDouble: State<() -> Unit>,
) {
    while (true) {
        val pressEvent = awaitPointerEvent()
        if (pressEvent.type != PointerEventType.Press) continue
        // Secondary presses are left to the rubber-band handler.
        if (pressEvent.buttons.isSecondaryPressed) continue

        val now = pressEvent.changes.first().uptimeMillis
        // Runs on every press, including the second press of a double click.
        currentPress.value()

        if (now - lastDownMs.element <= 350) {
            currentDouble.value()
            // Halved so that now minus this cannot overflow; Long.MIN_VALUE would wrap to a
            // negative gap and count as a double click.
            lastDownMs.element = Long.MIN_VALUE / 2 // reset
        } else {
            lastDownMs.element = now
        }
    }
}
