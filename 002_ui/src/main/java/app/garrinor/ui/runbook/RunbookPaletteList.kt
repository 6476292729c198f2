/*
 * A palette of runnable runbooks with a search field, category chips and collapsible category
 * sections; a click reports the entry through onPick. Data flows from manager.runbooks, to the
 * runbooks that have steps, to filterRunbooks by chip and query, and then into either grouped
 * sections or a flat list. Collapse state is local: a current set and a saved default, both reset
 * when the runnable list changes. Restore and save buttons copy one set into the other.
 */
package app.garrinor.ui.runbook

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.ui.design.FilterChipRow
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.GarrinorVerticalScrollbar
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.fieldName
import app.garrinor.ui.design.rememberModalPresence
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.lib_collapse_all
import app.garrinor.ui.generated.resources.lib_expand_all
import app.garrinor.ui.generated.resources.lib_restore_layout
import app.garrinor.ui.generated.resources.lib_save_default_layout
import app.garrinor.ui.generated.resources.runbook_empty
import app.garrinor.ui.generated.resources.runbook_no_matches
import app.garrinor.ui.generated.resources.runbook_none_runnable
import app.garrinor.ui.generated.resources.runbook_palette_placeholder
import app.garrinor.ui.generated.resources.runbook_step_count
import app.garrinor.ui.generated.resources.runbook_untitled
import app.garrinor.ui.snippet.SnippetCategoryHeader
import app.garrinor.ui.theme.Garrinor

import org.jetbrains.compose.resources.stringResource

/**
 * The palette only reports a pick; whatever hosts it decides what happens to the palette after
 * onPick.
 */
@Composable
fun RunbookPalette(manager: RunbookManager, onPick: (RunbookEntry) -> Unit) {
    rememberModalPresence()
    // The font set comes from a composition local, so the search field and captions follow the
    // app's mono font.
    val fonts = LocalFonts.current
    // The query lives in remembered state, so it starts empty each time the palette enters
    // composition.
    var query by remember { mutableStateOf("") }
    // Reading this mutable state subscribes the palette, so a manager reload recomposes it with
    // the new entries.
    val saved = manager.runbooks
    // Only runbooks with at least one step are offered.
    val all = remember(saved) { saved.filter { it.runbook.steps.isNotEmpty() } }
    // The string "All" is the no-filter chip value, and the checks below compare against it.
    var activeChip by remember { mutableStateOf("All") }
    // Recomputed only when the runnable list, chip or query changes; with chip "ops" and query
    // "db", only ops runbooks mentioning db remain.
    val filtered = remember(all, activeChip, query) { filterRunbooks(all, activeChip, query) }
    // Categories start collapsed; the saved layout is what "restore" returns to.
    val allCategoryNames = remember(all) { groupRunbooksByCategory(all).map { it.name } }
    // Keyed on the filtered runbook list. Any change to the saved runbooks resets both the current
    // layout and the saved default to all-collapsed.
    var collapsed by remember(all) { mutableStateOf(allCategoryNames.toSet()) }
    var savedCollapsed by remember(all) { mutableStateOf(allCategoryNames.toSet()) }
    // The restore and save buttons appear only while the current layout differs from the saved
    // default.
    val dirty = collapsed != savedCollapsed
    // The isNotEmpty guard stops an empty category list from counting as all collapsed, since
    // all() is true on an empty list.
    val allCollapsed = allCategoryNames.isNotEmpty() && allCategoryNames.all { it in collapsed }
    // Remembered, so the same requester stays attached to the field across recompositions and the
    // one-time focus request reaches it.
    val focus = remember { FocusRequester() }
    // Requests focus once, on first composition, so typing filters immediately after the palette
    // opens.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // The panel has a fixed width of 320dp, so long labels are cut off with an ellipsis rather
    // than widening it.
    Column(
        Modifier
            .width(320.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(Garrinor.colors.surface2)
            .border(1.dp, Garrinor.colors.lineStrong, RoundedCornerShape(9.dp))
            .padding(6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Keyed on font and text colour, so a theme change rebuilds the style. The colour is read
        // outside remember, which can't read composable values.
        val textColor = Garrinor.colors.text
        val fieldStyle = remember(fonts.mono, textColor) {
            TextStyle(color = textColor, fontSize = 12.5.sp, fontFamily = fonts.mono)
        }
        // The search row: a fixed icon followed by the field, which takes the rest of the width.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(7.dp))
                .background(Garrinor.colors.bg)
                .border(1.dp, Garrinor.colors.line, RoundedCornerShape(7.dp))
                .padding(horizontal = 9.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Sym("search", size = 15.sp, color = Garrinor.colors.faint)
            val hint = stringResource(Res.string.runbook_palette_placeholder)
            // weight(1f) gives the field box all the width left after the icon.
            Box(Modifier.weight(1f)) {
                // The hint is drawn underneath the field in the same Box and disappears with the
                // first typed character.
                if (query.isEmpty()) Txt(hint, color = Garrinor.colors.faint, fontSize = 12.5.sp, fontFamily = fonts.mono)
                // Every edit writes the query state, which re-runs the filter and the empty-state
                // choice below.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus).fieldName(hint),
                    textStyle = fieldStyle,
                    singleLine = true,
                    cursorBrush = SolidColor(Garrinor.colors.cyan),
                )
            }
        }
        // Category chips and layout actions only when the runbooks have categories.
        if (hasRunbookCategories(all)) {
            // This row holds the chips and, on the right, the layout buttons; the chips take the
            // spare width.
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keyed only on the runnable list, so typing never adds or removes chips; a
                // category with no current matches keeps its chip.
                val chips = remember(all) { runbookGroupChips(all) }
                // Choosing a chip sets activeChip, which re-runs the filter and switches between
                // the grouped and flat list below.
                FilterChipRow(
                    chips = chips,
                    active = activeChip,
                    onSelect = { activeChip = it },
                    labelFor = { runbookGroupChipLabel(it) },
                    modifier = Modifier.weight(1f),
                )
                // These buttons only copy one set into the other, so pressing either makes the two
                // equal and hides both.
                if (dirty) {
                    // Restores the saved layout.
                    IconBtn(
                        icon = "history",
                        onClick = { collapsed = savedCollapsed },
                        size = 24,
                        glyphSize = 14.sp,
                        tint = Garrinor.colors.dim,
                        tooltip = stringResource(Res.string.lib_restore_layout),
                    )
                    // Saves the current layout as the default.
                    IconBtn(
                        icon = "bookmark",
                        onClick = { savedCollapsed = collapsed },
                        size = 24,
                        glyphSize = 14.sp,
                        tint = Garrinor.colors.cyanBright,
                        tooltip = stringResource(Res.string.lib_save_default_layout),
                    )
                }
                // Shown only for the "All" chip, because grouped headers are rendered only under
                // that chip. Collapse state would have no visible effect otherwise.
                if (activeChip == "All") IconBtn(
                    icon = if (allCollapsed) "unfold_more" else "unfold_less",
                    onClick = { collapsed = if (allCollapsed) emptySet() else allCategoryNames.toSet() },
                    size = 24,
                    glyphSize = 15.sp,
                    tint = Garrinor.colors.dim,
                    tooltip = stringResource(if (allCollapsed) Res.string.lib_expand_all else Res.string.lib_collapse_all),
                )
            }
        }
        // Scrollable list capped at 300dp, with a scrollbar along the right edge.
        val scroll = rememberScrollState()
        // The list grows with its content up to 300dp and scrolls beyond that.
        Box(Modifier.fillMaxWidth().heightIn(max = 300.dp)) {
            // The end padding of 8dp keeps rows clear of the scrollbar drawn over the right edge.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(scroll)
                    .padding(top = 6.dp, end = 8.dp),
            ) {
                // The captions are chosen in order, so a missing store outranks missing steps,
                // which outrank a failed search.
                if (filtered.isEmpty()) {
                    // Three distinct empty states: no runbooks at all; saved ones but none
                    // with steps; filter/search matched nothing.
                    val caption = when {
                        // saved is checked before all; two saved runbooks that both have no steps
                        // fall through to the none-runnable caption.
                        saved.isEmpty() -> stringResource(Res.string.runbook_empty)
                        all.isEmpty() -> stringResource(Res.string.runbook_none_runnable)
                        else -> stringResource(Res.string.runbook_no_matches)
                    }
                    Txt(caption, Modifier.padding(8.dp), color = Garrinor.colors.faint, fontSize = 11.5.sp, fontFamily = fonts.mono)
                } else if (hasRunbookCategories(filtered) && activeChip == "All") {
                    // Sections appear only under the no-filter chip when some match has a
                    // category; a chosen chip, or matches that are all ungrouped, use the flat
                    // list.
                    for (category in groupRunbooksByCategory(filtered)) {
                        // Keyed by name, so expanding or collapsing one category does not disturb
                        // the state of its neighbours.
                        key(category.name) {
                            // A non-blank query ignores collapse, so search matches are never
                            // hidden inside a collapsed category. The toggle still edits the
                            // stored set while searching.
                            val isCollapsed = query.isBlank() && category.name in collapsed
                            // The count is the number of filtered matches in this category, so it
                            // shrinks as the query narrows.
                            SnippetCategoryHeader(
                                name = category.name,
                                collapsed = isCollapsed,
                                onToggle = {
                                    collapsed = if (category.name in collapsed) collapsed - category.name
                                    else collapsed + category.name
                                },
                                count = category.runbooks.size,
                            )
                            // A collapsed section still shows its header but composes none of its
                            // rows.
                            if (!isCollapsed) for (entry in category.runbooks) {
                                // Keying rows by id keeps each row's composition attached to its
                                // runbook when filtering reorders or removes entries.
                                key(entry.id) {
                                    // The whole RunbookEntry is passed on, not just its runbook,
                                    // so the picker receives the same object the manager keeps
                                    // across reloads.
                                    PaletteRow(entry, fonts.mono, onClick = { onPick(entry) })
                                }
                            }
                        }
                    }
                } else {
                    // The flat branch lists the filtered entries in manager order, which is sorted
                    // by label.
                    for (entry in filtered) key(entry.id) {
                        PaletteRow(entry, fonts.mono, onClick = { onPick(entry) })
                    }
                }
            }
            // matchParentSize makes the scrollbar span the capped viewport height, not the full
            // scrolled content.
            GarrinorVerticalScrollbar(
                scroll,
                Modifier.align(Alignment.CenterEnd).matchParentSize().padding(top = 4.dp, end = 1.dp, bottom = 4.dp),
            )
        }
    }
}

/** One palette row: the runbook's label (untrusted, presentation-stripped) and its step count. */
@Composable
private fun PaletteRow(entry: RunbookEntry, mono: FontFamily, onClick: () -> Unit) {
    // A row shows two lines: an icon with the label, then the step count.
    val runbook = entry.runbook
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 7.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            Sym("checklist", size = 14.sp, color = Garrinor.colors.dim)
            // Untrusted label → presentation-stripped; blank falls back to the untitled caption.
            val shown = remember(runbook) { untrustedLabel(runbook.label) }
                .ifBlank { stringResource(Res.string.runbook_untitled) }
            // The label is limited to one line and ends with an ellipsis when it is too long.
            Txt(shown, color = Garrinor.colors.textBright, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The count is never zero here, because the palette drops runbooks that have no steps.
        Txt(stringResource(Res.string.runbook_step_count, runbook.steps.size),
            Modifier.padding(top = 3.dp), color = Garrinor.colors.faint, fontSize = 10.5.sp, fontFamily = mono)
    }
}
