package app.garrinor.ui.terminal

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

import app.garrinor.shared.terminal.CursorShape
import kotlinx.coroutines.CoroutineScope

/** Draws the caret at ([cursorCol], [cursorRow]), shifted by the scroll offset, in the current cursor shape. */

private fun DrawScope.drawCursor(

    blinkOn: Boolean,

    cursorCol: Int,

    cursorRow: Int,

    metrics: TerminalMetrics,

    scroll: ScrollState,

    state: TerminalScreenState,

    cursorBg: Color,

    glyph: String?,

    measurer: TextMeasurer,

    cursorGlyphStyle: TextStyle,

    thickness: Float,

) {

    // When the blink phase is off, no shape is drawn at all, not only the block.
    if (!blinkOn) return

    val x = cursorCol * metrics.cellWidth

    // The row is in content coordinates, so the scroll offset moves it into the viewport; row 10
    // with cellHeight 20 and scroll 150 gives y = 50.
    val y = cursorRow * metrics.cellHeight - scroll.value

    when (state.cursorShape) {

        CursorShape.Block -> {

            // Filled cell, with the glyph under the caret redrawn in

            // cursorGlyphStyle so it stays legible.

            drawRect(cursorBg, topLeft = Offset(x, y), size = Size(metrics.cellWidth, metrics.cellHeight))

            // Only the block covers the glyph, so only it needs the redraw; blank or absent glyphs
            // are skipped.
            if (!glyph.isNullOrBlank()) drawGlyphText(measurer, glyph, Offset(x, y), cursorGlyphStyle)

        }

        // The bar sits inside the bottom of the cell: with cellHeight 20 and thickness 2, it spans
        // y + 18 to y + 20.
        CursorShape.Underline -> drawRect(

            cursorBg,

            topLeft = Offset(x, y + metrics.cellHeight - thickness),

            size = Size(metrics.cellWidth, thickness),

        )

        CursorShape.Bar -> drawRect(

            cursorBg,

            topLeft = Offset(x, y),

            size = Size(thickness, metrics.cellHeight),

        )

    }

}



/**

 * Autosuggestion tail painted at the caret in [ghostStyle]. Nothing is drawn

 * when [TerminalScreenState.suggestionTail] is null.

 */

private fun DrawScope.drawGhostSuggestion(

    state: TerminalScreenState,

    metrics: TerminalMetrics,

    scroll: ScrollState,

    measurer: TextMeasurer,

    ghostStyle: TextStyle,

) {

    val tail = state.suggestionTail ?: return

    val x = state.cursorCol * metrics.cellWidth

    val y = state.cursorRow * metrics.cellHeight - scroll.value

    drawGlyphText(measurer, tail, Offset(x, y), ghostStyle)

}



/** Selection handles at [startAnchor] and [endAnchor], shifted up by the scroll offset. */

private fun DrawScope.drawSelectionHandles(

    startAnchor: Offset,

    endAnchor: Offset,

    scrollY: Int,

    metrics: TerminalMetrics,

    handleRadiusPx: Float,

    handleColor: Color,

) {

    val s = startAnchor.copy(y = startAnchor.y - scrollY)

    drawSelectionHandle(s, handleRadiusPx, metrics.cellHeight, SelectionHandle.START, handleColor)

    val e = endAnchor.copy(y = endAnchor.y - scrollY)

    drawSelectionHandle(e, handleRadiusPx, metrics.cellHeight, SelectionHandle.END, handleColor)

}



/**

 * Handle an IME-committed string: run it through [imeTransform] (if given), then

 * feed it to the active reverse search, or type it into the terminal otherwise.

 * In reverse search, backspace/DEL delete, CR/LF accept, and other control

 * characters are dropped.

 */

private fun handleImeCommit(

    raw: String,

    imeTransform: ((String) -> String)?,

    userActivity: () -> Unit,

    state: TerminalScreenState,

    textToolbar: TextToolbar,

) {

    val out = imeTransform?.invoke(raw) ?: raw

    // An empty result after the transform does nothing: no activity is reported, and the selection
    // and toolbar stay.
    if (out.isNotEmpty()) {

        userActivity()

        state.clearSelection()

        textToolbar.hide()

        // While a reverse-search query exists, committed text never reaches the terminal.
        if (state.reverseSearch.query != null) {

            for (ch in out) {

                // Characters are handled one at a time, so "ab\n" appends a, appends b, then
                // accepts.
                when (ch) {

                    '\b', '\u007f' -> state.reverseSearch.backspace()

                    '\n', '\r' -> state.reverseSearch.accept()

                    else -> if (ch >= ' ') state.reverseSearch.append(ch.toString())

                }

            }

        } else {

            state.typeInput(out)

        }

    }

}



/**
 * Copies the selection, then clears it and hides the toolbar.
 */
private fun copyAndDismiss(

    state: TerminalScreenState,

    textToolbar: TextToolbar,

    clipboardScope: CoroutineScope,

    clipboard: SystemClipboard,

    copiedNonce: MutableState<Int>,

) {

    // The copy must run before clearSelection, so the selection still exists when it is copied.
    copySelection(state, clipboardScope, clipboard, copiedNonce)

    state.clearSelection()

    textToolbar.hide()

}
