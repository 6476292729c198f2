package app.garrinor.ui.terminal

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun fetchClipboardText(clipboard: SystemClipboard): String? = clipboard.read()

internal fun pasteFromClipboard(
    clipboardScope: CoroutineScope,
    clipboard: SystemClipboard,
    state: TerminalScreenState,
) {
    clipboardScope.launch {
        try {
            fetchClipboardText(clipboard)?.let { state.paste(it) }
        } catch (cancel: CancellationException) {
            // Rethrowing keeps coroutine cancellation working. Any other failure is dropped, so a
            // paste simply does nothing.
            throw cancel
        } catch (ignored: Exception) {
        }
    }
}

/**
 * Pastes the PRIMARY selection, falling back to [TerminalScreenState.primarySelection]
 * and then to the CLIPBOARD; blank candidates are skipped.
 *
 * The PRIMARY read runs off the main thread on [Dispatchers.Default].
 */
internal fun pastePrimaryOrClipboard(
    clipboardScope: CoroutineScope,
    state: TerminalScreenState,
    clipboard: SystemClipboard,
) {
    clipboardScope.launch {
        try {
            val primary = withContext(Dispatchers.Default) { readPrimary() }
                ?.takeIf { it.isNotBlank() }
                ?: state.primarySelection?.takeIf { it.isNotBlank() }
            // The clipboard is read only when both PRIMARY candidates are null or blank.
            if (primary != null) {
                state.paste(primary)
            } else {
                fetchClipboardText(clipboard)?.let { state.paste(it) }
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (ignored: Exception) {
        }
    }
}

/**
 * Writes the captured primary-selection text to PRIMARY on [Dispatchers.Default];
 * does nothing when there is no text to capture.
 */
internal fun publishPrimary(state: TerminalScreenState, clipboardScope: CoroutineScope) {
    // The selection is captured on the calling thread before the launch, so PRIMARY gets the text
    // as it was when called.
    val text = state.capturePrimarySelection()
    if (text != null) {
        clipboardScope.launch {
            try {
                withContext(Dispatchers.Default) { writePrimary(text) }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (ignored: Exception) {
            }
        }
    }
}

/**
 * Shows the system copy menu (`TextToolbar`) anchored at the active selection. The anchor
 * is [selectionAnchorRect] converted from terminal-body-local to window coordinates.
 * Skipped when there's no selection, no selected text, or the body's coordinates aren't
 * attached.
 */
internal fun showCopyMenu(
    state: TerminalScreenState,
    metrics: TerminalMetrics,
    textToolbar: TextToolbar,
    layoutCoords: MutableState<LayoutCoordinates?>,
    clipboardScope: CoroutineScope,
    clipboard: SystemClipboard,
    copiedNonce: MutableState<Int>,
) {
    val sel = state.selection ?: return
    // Only the null check matters here: no menu is shown when the selection yields no text.
    state.selectedText() ?: return
    // localToWindow needs attached coordinates, so a detached body skips the menu.
    val coords = layoutCoords.value?.takeIf { it.isAttached } ?: return
    val local = selectionAnchorRect(sel, metrics)
    val bounds = Rect(
        topLeft = coords.localToWindow(Offset(local.left, local.top)),
        bottomRight = coords.localToWindow(Offset(local.right, local.bottom)),
    )
    textToolbar.showMenu(
        rect = bounds,
        onCopyRequested = {
            val text = state.selectedText()
            if (text != null) {
                clipboardScope.launch {
                    try {
                        clipboard.write(text)
                        // The counter goes up only after a successful write, so observers see a
                        // change on every copy, even of the same text.
                        copiedNonce.value += 1
                    } catch (cancel: CancellationException) {
                        throw cancel
                    } catch (ignored: Exception) {
                    }
                }
            }
            textToolbar.hide()
        },
    )
}

/** Stores the measured viewport size. */
internal fun onViewportSizeChanged(viewportSize: MutableState<IntSize>, size: IntSize) {
    viewportSize.value = size
}

/**
 * The visible-row range for the current scroll offset and viewport height.
 */
internal fun visibleRowWindow(
    scroll: ScrollState,
    metrics: TerminalMetrics,
    screenRowCount: Int,
    viewportSize: MutableState<IntSize>,
): IntRange = visibleRowWindow(
    scroll.value.toFloat(),
    viewportSize.value.height,
    metrics.cellHeight,
    screenRowCount,
)
