package app.garrinor.ui.sftp

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Rubber-band selection: a secondary-button press on a row starts a drag
 * selection through [RowRubberBand.dragSelect]; primary presses are left
 * untouched for the regular press handling.
 */
internal suspend fun AwaitPointerEventScope.awaitRubberBand(rubberBand: RowRubberBand) {
    while (true) {
        val pressEvent = awaitPointerEvent()
        if (pressEvent.type != PointerEventType.Press) continue
        // Primary presses are left to awaitFilePress.
        if (!pressEvent.buttons.isSecondaryPressed) continue
        // Run in this scope, so the drag selection reads the events that follow the press.
        with(rubberBand) { dragSelect(pressEvent) }
    }
}
