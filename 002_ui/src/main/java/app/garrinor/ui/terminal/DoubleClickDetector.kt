/*
 * Watches pointer events and keeps the time of the last primary-only press in a shared ref. It
 * calls connect when two unconsumed presses land within 400 ms.
 */
package app.garrinor.ui.terminal

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.detectDoubleClick(lastDownMs: Ref.LongRef, connect: State<() -> Unit>) {
    while (true) {
        val e = awaitPointerEvent()
        // Only a press of the primary button alone counts; presses with other buttons held are
        // skipped.
        val primaryDown = e.type == PointerEventType.Press &&
            e.buttons.isPrimaryPressed &&
            !e.buttons.isSecondaryPressed &&
            !e.buttons.isTertiaryPressed
        if (!primaryDown) continue
        val change = e.changes.first()
        if (change.isConsumed) continue
        val now = change.uptimeMillis
        // Example: presses at 1000 and 1350 ms differ by 350, so connect fires. Presses at 1000
        // and 1500 only store 1500.
        if (now - lastDownMs.element <= 400L) {
            connect.value()
            // Reset far in the past so a third click does not count as another double click.
            lastDownMs.element = Long.MIN_VALUE / 2
        } else {
            lastDownMs.element = now
        }
    }
}
