/*
 * Shows a modal command palette over a scrim, with a search field and a list of suggested commands
 * drawn from terminal history. History records load once per store off the main thread into
 * `loaded`. `commandSuggestions` filters them against the typed `query` and `currentKey` whenever
 * any of the three changes. `PaletteSearch` writes `query` back through its callback, and
 * `CommandRow` shows each suggestion, using `highlightMatches` for the matched characters. Enter
 * picks the top row, and a click picks any row; both go to `onPick`, while `ModalScrim` receives
 * `onDismiss`.
 */
package app.garrinor.ui.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.shared.terminal.CommandSuggestion
import app.garrinor.shared.terminal.TerminalHistoryRecord
import app.garrinor.shared.terminal.TerminalHistoryStore
import app.garrinor.shared.terminal.commandSuggestions
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.ModalScrim
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.consumeClicks
import app.garrinor.ui.design.fieldName
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.term_palette_empty
import app.garrinor.ui.generated.resources.term_palette_hint
import app.garrinor.ui.generated.resources.term_palette_placeholder
import app.garrinor.ui.generated.resources.term_palette_this_host
import app.garrinor.ui.generated.resources.term_palette_title
import app.garrinor.ui.theme.Garrinor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.stringResource

/**
 * History palette: loads the store's records in the background, filters them with
 * [commandSuggestions] as the user types, and hands the picked command to [onPick].
 *
 * @param history the store to load from, or null for an empty palette.
 * @param currentKey the live session's key, passed to [commandSuggestions] to tell
 *   which commands come from the current host.
 */
@Composable
fun CommandPalette(
    history: TerminalHistoryStore?,
    currentKey: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val fonts = LocalFonts.current
    // Starts empty, so the first filtering pass receives an empty query; typing in `PaletteSearch`
    // replaces it on each keystroke.
    var query by remember { mutableStateOf("") }
    // null while the load is in flight — distinct from "loaded, and there is nothing":
    // the empty message only shows once the records are in.
    var loaded by remember { mutableStateOf<List<TerminalHistoryRecord>?>(null) }

    // Load off the main thread.
    LaunchedEffect(history) {
        // A null store becomes an empty list rather than staying null, so the empty message still
        // appears. A new `history` restarts the load without resetting `loaded`, so the old
        // records stay on screen until the new ones arrive.
        loaded = withContext(Dispatchers.Default) { history?.records().orEmpty() }
    }

    // Recomputed only when the records, the query or the current key change. While loading, this
    // gives an empty list, but the list below checks `loaded` first, so no empty message appears
    // during the load.
    val items = remember(loaded, query, currentKey) {
        loaded?.let { commandSuggestions(it, currentKey, query) } ?: emptyList()
    }
    val focus = remember { FocusRequester() }

    // Runs once after the first composition, by which point `PaletteSearch` has attached `focus`
    // to its text field, so the palette opens ready for typing.
    LaunchedEffect(Unit) { focus.requestFocus() }

    ModalScrim(onDismiss = onDismiss, contentAlignment = Alignment.TopCenter) {
        // Keyed on `items` and `onPick` so the handler always sees the current filtered list; a
        // handler kept from an earlier composition would pick a stale top suggestion.
        val onKey = remember(items, onPick) {
            { event: KeyEvent ->
                // Enter picks the top suggestion.
                if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && items.isNotEmpty()) {
                    // Only `onPick` is called here; the palette itself does not call `onDismiss`
                    // after a pick.
                    onPick(items.first().command)
                    true
                } else {
                    // Returning true above consumes the Enter key-down before the text field sees
                    // it, since preview handlers on the card run ahead of its children. Every
                    // other event returns false and reaches the field normally.
                    false
                }
            }
        }
        Column(
            // consumeClicks belongs on the card, not the scrim underneath it: the
            // scrim dismisses on click, and without this clicks on the card would
            // reach it too.
            modifier = Modifier
                .padding(top = 90.dp)
                .width(560.dp)
                .consumeClicks()
                .clip(RoundedCornerShape(10.dp))
                .background(Garrinor.colors.surface2)
                .border(1.dp, Garrinor.colors.lineStrong, RoundedCornerShape(10.dp))
                .padding(8.dp)
                .onPreviewKeyEvent(onKey),
        ) {
            Txt(
                stringResource(Res.string.term_palette_title),
                color = Garrinor.colors.faint,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.6.sp,
                modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
            )

            // The field is controlled: it shows `query` and reports edits, so filtering follows
            // each change.
            PaletteSearch(value = query, onValueChange = { query = it }, mono = fonts.mono, focus = focus)

            // Caps the list's height so long histories scroll inside the card instead of
            // stretching it.
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp).padding(top = 6.dp)) {
                // Three cases: still loading shows nothing, loaded with no matches shows the empty
                // message, and otherwise shows one row per suggestion. Rows are keyed by command
                // text, and `LazyColumn` requires unique keys, so each command may appear at most
                // once in `items`.
                when {
                    loaded == null -> Unit
                    items.isEmpty() -> item {
                        Txt(
                            stringResource(Res.string.term_palette_empty),
                            color = Garrinor.colors.faint,
                            fontSize = 11.5.sp,
                            fontFamily = fonts.mono,
                            modifier = Modifier.padding(8.dp),
                        )
                    }
                    else -> items(items, key = { it.command }) { suggestion ->
                        CommandRow(
                            suggestion = suggestion,
                            mono = fonts.mono,
                            onClick = { onPick(suggestion.command) },
                        )
                    }
                }
            }

            // Hint line under the list, shown whether or not the records have loaded.
            Txt(
                stringResource(Res.string.term_palette_hint),
                color = Garrinor.colors.faint,
                fontSize = 10.sp,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 2.dp),
            )
        }
    }
}

/**
 * Search row: an icon followed by a single-line text field, with a placeholder drawn behind the
 * field while it is empty. The field carries the caller's `FocusRequester` and uses the
 * placeholder text as its field name.
 */
@Composable
private fun PaletteSearch(
    value: String,
    onValueChange: (String) -> Unit,
    mono: FontFamily,
    focus: FocusRequester,
) {
    val textColor = Garrinor.colors.text
    // Rebuilt only when the font family or text color changes, not on every keystroke.
    val style = remember(mono, textColor) {
        TextStyle(color = textColor, fontSize = 13.sp, fontFamily = mono)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(7.dp))
            .background(Garrinor.colors.bg)
            .border(1.dp, Garrinor.colors.line, RoundedCornerShape(7.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Sym("search", size = 16.sp, color = Garrinor.colors.faint)
        val placeholderText = stringResource(Res.string.term_palette_placeholder)
        // `weight(1f)` gives the field all the width left after the icon. The `Box` stacks the
        // placeholder and the field at the same top-start origin, so they overlap exactly.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Composed before the field so the field draws over it. It disappears as soon as any
            // character is typed.
            if (value.isEmpty()) {
                Txt(
                    placeholderText,
                    color = Garrinor.colors.faint,
                    fontSize = 13.sp,
                    fontFamily = mono,
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                cursorBrush = SolidColor(Garrinor.colors.cyan),
                textStyle = style,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .fieldName(placeholderText),
            )
        }
    }
}

/**
 * The command with the matched characters highlighted. See [CommandSuggestion.positions].
 */
@Composable
fun highlightMatches(suggestion: CommandSuggestion): AnnotatedString {
    // Builds the command text with one styled character per entry in `positions`, each styled over
    // the range from `pos` to `pos + 1`.
    val hit = SpanStyle(color = Garrinor.colors.cyanBright, fontWeight = FontWeight.SemiBold)
    return buildAnnotatedString {
        append(suggestion.command)
        for (pos in suggestion.positions) {
            // Positions outside the command are skipped rather than passed to `addStyle`, and a
            // repeated position just reapplies the same style. For example, the command "ls -la"
            // with positions [0, 3, 9] highlights 'l' and '-', and ignores 9.
            if (pos in suggestion.command.indices) addStyle(hit, pos, pos + 1)
        }
    }
}

/**
 * One clickable suggestion row: the highlighted command fills the free width, and an origin label
 * sits at the right end.
 */
@Composable
internal fun CommandRow(suggestion: CommandSuggestion, mono: FontFamily, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // BasicText, as Txt takes no AnnotatedString.
        BasicText(
            text = highlightMatches(suggestion),
            modifier = Modifier.weight(1f),
            style = TextStyle(color = Garrinor.colors.textBright, fontSize = 12.5.sp, fontFamily = mono),
        )
        // The current host wins over any host label and shows the localized "this host" text.
        // Otherwise the host label goes through `untrustedLabel`. When there is no label at all,
        // `origin` is null and nothing is shown.
        val origin = when {
            suggestion.fromCurrentHost -> stringResource(Res.string.term_palette_this_host)
            else -> suggestion.hostLabel?.let { untrustedLabel(it) }
        }
        if (origin != null) {
            // Origin labels for the current host use the bright cyan of the match highlight, while
            // other hosts' labels are faint.
            Txt(
                text = origin,
                color = if (suggestion.fromCurrentHost) Garrinor.colors.cyanBright else Garrinor.colors.faint,
                fontSize = 10.sp,
            )
        }
    }
}
