package app.garrinor.ui.sftp

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isSecondaryPressed
import app.garrinor.shared.files.FileItem
import app.garrinor.ui.files.FilePaneController

/**
 * Rubber-band selection gesture for one file row. While the secondary mouse
 * button is held and dragged, the visible row under the pointer becomes the
 * far end of the band that starts at [entry]; whether the band selects or
 * deselects is decided once, from the anchor's selection state at press time.
 *
 * Hover targets are resolved via the LazyListState's visible items and matched
 * against [entries] by `FileItem.path`, which the list uses as row key.
 */
class RowRubberBand(
    val entry: FileItem,
    val pane: FilePaneController,
    val listState: LazyListState,
    val entries: List<FileItem>,
    val onActivate: () -> Unit,
) {
    suspend fun AwaitPointerEventScope.dragSelect(press: PointerEvent) {
        onActivate()
        // Read before the first rubberBandTo changes the selection; every later row follows this
        // choice.
        val toSelect = entry.path !in pane.selection
        pane.rubberBandTo(entry, entry, toSelect)
        // Consumed so other pointer handlers skip this press.
        press.changes.forEach { it.consume() }

        // Pointer positions are relative to the anchor row; its offset at
        // gesture start turns them into list coordinates.
        val anchorOffset =
            listState.layoutInfo.visibleItemsInfo
                .firstOrNull { it.key == entry.path }
                ?.offset ?: 0
        while (true) {
            val event = awaitPointerEvent()
            // Releasing the secondary button ends the gesture, keeping the band as last set.
            if (!event.buttons.isSecondaryPressed) break
            // Example: anchor at offset 120, pointer y 45 gives list y 165.
            val localY = anchorOffset + event.changes.first().position.y
            val hit =
                listState.layoutInfo.visibleItemsInfo.firstOrNull {
                    localY >= it.offset && localY < it.offset + it.size
                }
            // Gaps between rows and non-String keys leave the band unchanged.
            val key = hit?.key as? String
            if (key != null) {
                entries
                    .find { it.path == key }
                    ?.let { pane.rubberBandTo(entry, it, toSelect) }
            }
            event.changes.forEach { it.consume() }
        }
    }
}
