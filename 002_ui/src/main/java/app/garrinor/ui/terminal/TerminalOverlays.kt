/*
 * Draws three floating pieces of terminal UI: the find bar, the auto-fit indicator and an overlay
 * that replays a recorded session. Each is a thin view over state it is handed. The find bar reads
 * and drives state.search, and the auto-fit row reads and flips an AutoFit. The player owns a
 * CastPlayback whose lifetime is tied to the composable through start and stop. Nothing else is
 * kept here beyond a focus requester and the remembered playback.
 */
package app.garrinor.ui.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.terminal.Asciicast
import app.garrinor.ui.design.ChipButton
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.ModalScrim
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.consumeClicks
import app.garrinor.ui.design.fieldName
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.term_player_title
import app.garrinor.ui.generated.resources.terminal_autofit_lock
import app.garrinor.ui.generated.resources.terminal_autofit_reset
import app.garrinor.ui.generated.resources.terminal_search_case
import app.garrinor.ui.generated.resources.terminal_search_close
import app.garrinor.ui.generated.resources.terminal_search_next
import app.garrinor.ui.generated.resources.terminal_search_placeholder
import app.garrinor.ui.generated.resources.terminal_search_prev
import app.garrinor.ui.generated.resources.terminal_search_regex
import app.garrinor.ui.theme.Garrinor
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource

/**
 * The find bar over a terminal: the query, match case and regex toggles, the match count and
 * stepping. Enter steps to the next match, Shift+Enter to the previous one, Escape closes.
 */
@Composable
fun TerminalSearchBar(state: TerminalScreenState, modifier: Modifier, compact: Boolean = false) {
    val search = state.search
    // Remembered, so the same requester survives recomposition. LaunchedEffect(Unit) asks for
    // focus only once, when the bar first appears.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    val placeholder = stringResource(Res.string.terminal_search_placeholder)
    Row(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Garrinor.colors.surface2)
            .border(1.dp, Garrinor.colors.lineStrong, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // In compact mode the field takes the leftover width; otherwise it is fixed at 200 dp.
        Box(if (compact) Modifier.weight(1f) else Modifier.width(200.dp)) {
            // The placeholder is drawn under the empty field in the same Box, not as the field's
            // text, so the query itself stays empty.
            if (search.query.isNullOrEmpty()) Txt(placeholder, color = Garrinor.colors.faint, fontSize = 12.5.sp)
            // Each edit goes straight to search.update, and the field shows search.query, so the
            // text lives only in the search state.
            BasicTextField(
                value = search.query.orEmpty(),
                onValueChange = search::update,
                singleLine = true,
                cursorBrush = SolidColor(Garrinor.colors.cyan),
                textStyle = TextStyle(color = Garrinor.colors.text, fontSize = 12.5.sp, fontFamily = LocalFonts.current.mono),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .fieldName(placeholder)
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only key-down events are examined, and only Enter and Escape are
                        // consumed. All other keys, and all key-up events, reach the field.
                        when (event.key) {
                            Key.Enter -> if (event.isShiftPressed) search.prev() else search.next()
                            Key.Escape -> search.close()
                            else -> return@onPreviewKeyEvent false
                        }
                        // Returning true marks Enter and Escape as consumed, so the single-line
                        // field never receives them.
                        true
                    },
            )
        }
        // Shows the one-based position; for example index 2 of 5 reads "3/5". With no hits it
        // shows just "0".
        Txt(
            if (search.count == 0) "0" else "${search.index + 1}/${search.count}",
            color = Garrinor.colors.dim,
            fontSize = 11.sp,
        )
        val on = Garrinor.colors.cyanBright
        val off = Garrinor.colors.dim
        // Each toggle shows its on state in two ways: by tint and by the filled chip.
        ChipButton("Aa", if (search.caseSensitive) on else off, search::toggleCaseSensitive, Modifier.fieldName(stringResource(Res.string.terminal_search_case)), filled = search.caseSensitive, verticalPadding = 2.dp)
        ChipButton(".*", if (search.regex) on else off, search::toggleRegex, Modifier.fieldName(stringResource(Res.string.terminal_search_regex)), filled = search.regex, verticalPadding = 2.dp)
        IconBtn("keyboard_arrow_up", search::prev, tooltip = stringResource(Res.string.terminal_search_prev))
        IconBtn("keyboard_arrow_down", search::next, tooltip = stringResource(Res.string.terminal_search_next))
        IconBtn("close", search::close, tooltip = stringResource(Res.string.terminal_search_close))
    }
}

/** The auto-fit scale while the font is shrunk, with keeping it and fitting anew. */
@Composable
fun TerminalAutoFitControls(autoFit: TerminalScreenState.AutoFit, floor: Float, modifier: Modifier) {
    // Hidden at full size unless locked, so a locked scale stays visible even at 100%.
    if (autoFit.scale >= 1f && !autoFit.locked) return
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Garrinor.colors.surface2.copy(alpha = 0.9f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The percentage turns amber once the scale is at or below floor.
        val atFloor = autoFit.scale <= floor
        // For example, a scale of 0.726 reads "73%".
        Txt(
            "${(autoFit.scale * 100).roundToInt()}%",
            color = if (atFloor) Garrinor.colors.amber else Garrinor.colors.textMid,
            fontSize = 11.sp,
        )
        // Flipping locked is the only write to AutoFit made here; resetting goes through
        // autoFit.reset.
        IconBtn(
            if (autoFit.locked) "lock" else "lock_open",
            { autoFit.locked = !autoFit.locked },
            tint = if (autoFit.locked) Garrinor.colors.cyanBright else Garrinor.colors.dim,
            tooltip = stringResource(Res.string.terminal_autofit_lock),
        )
        // Refitting is disabled while locked, so a locked scale changes only after it is unlocked.
        IconBtn("fit_screen", autoFit::reset, enabled = !autoFit.locked, tooltip = stringResource(Res.string.terminal_autofit_reset))
    }
}

/** Plays [cast] back in a read-only terminal over the window until [onClose]. */
@Composable
fun CastPlayerOverlay(cast: Asciicast, onClose: () -> Unit) {
    // Keyed on cast, so a different recording gets a fresh playback.
    val playback = remember(cast) { CastPlayback(cast) }
    // Keyed on playback. When the cast changes or the overlay leaves, onDispose stops the old
    // playback before the new one starts.
    DisposableEffect(playback) {
        playback.start()
        onDispose { playback.stop() }
    }
    // Dismissing the scrim and pressing the close button both call onClose.
    ModalScrim(onDismiss = onClose) {
        Column(
            Modifier
                .consumeClicks()
                .size(860.dp, 540.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Garrinor.colors.surface2)
                .border(1.dp, Garrinor.colors.lineStrong, RoundedCornerShape(10.dp)),
        ) {
            Row(Modifier.fillMaxWidth().height(36.dp).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Txt(cast.title ?: stringResource(Res.string.term_player_title), Modifier.weight(1f), color = Garrinor.colors.textBright)
                IconBtn("close", onClose, tooltip = stringResource(Res.string.terminal_search_close))
            }
            // The grid is fixed to the recording's width and height instead of being fitted to the
            // panel.
            TerminalScreen(playback.terminal, Modifier.weight(1f).fillMaxWidth(), fixedGrid = PtySize(cast.width, cast.height))
        }
    }
}
