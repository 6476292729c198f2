/*
 * Shows the manager's snippet catalog in a bottom sheet, narrowed by a search query and a group
 * chip, and passes the tapped entry to onRun. The filtered list `visible` chooses the body: an
 * empty message, collapsible sections on the All chip when visible entries have categories, or a
 * flat list of cards. Collapse state is a set of section names. It starts with every section of
 * the whole catalog and is rebuilt when the catalog changes, and a non-blank query overrides it.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.FilterChipRow
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.lib_collapse_all
import app.garrinor.ui.generated.resources.lib_expand_all
import app.garrinor.ui.generated.resources.lib_snippets_no_matches
import app.garrinor.ui.generated.resources.lib_snippets_run_empty
import app.garrinor.ui.generated.resources.lib_snippets_run_title
import app.garrinor.ui.generated.resources.lib_snippets_search
import app.garrinor.ui.snippet.SnippetCategoryHeader
import app.garrinor.ui.snippet.SnippetEntry
import app.garrinor.ui.snippet.SnippetManager
import app.garrinor.ui.snippet.filterSnippets
import app.garrinor.ui.snippet.groupSnippetsByCategory
import app.garrinor.ui.snippet.hasCategories
import app.garrinor.ui.snippet.snippetGroupChipLabel
import app.garrinor.ui.snippet.snippetGroupChips
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * Mobile sheet: pick a stored snippet and run it. Tapping a card hands its
 * entry to [onRun].
 */
@Composable
internal fun MobileSnippetRunSheet(
  manager: SnippetManager,
  onRun: (SnippetEntry) -> Unit,
  onDismiss: () -> Unit,
) {
  // The query starts blank, so at first only the chip narrows the list.
  var query by remember { mutableStateOf("") }
  // "All" is compared literally by the toggle and by the grouped branch, so a different starting
  // key has to match those checks.
  var activeChip by remember { mutableStateOf("All") }
  val catalog = manager.snippets
  // Filtering reruns only when the catalog, chip or query changes, not on every recomposition.
  val visible = remember(catalog, activeChip, query) { filterSnippets(catalog, activeChip, query) }

  // Names of every group section present in the catalog. Used both for the
  // expand-all / collapse-all toggle (only shown on the All chip) and for
  // deriving whether every group is currently collapsed.
  val allSectionNames = remember(catalog) {
    // Sections come from the whole catalog, not `visible`, so collapse state and the toggle also
    // cover groups that the current query hides.
    groupSnippetsByCategory(catalog).map { it.name }
  }

  // Default: every group collapsed. Keying on `catalog` resets the state
  // when the catalog changes.
  var collapsedSections by remember(catalog) { mutableStateOf(allSectionNames.toSet()) }
  // Without the isNotEmpty guard an empty catalog would count as all collapsed, because all on an
  // empty list is true. Example: with sections A and B, {A} gives false and {A, B} gives true.
  val allCollapsed = allSectionNames.isNotEmpty() && allSectionNames.all { it in collapsedSections }

  MobileBottomSheet(
    onDismiss = onDismiss,
    maxHeightFraction = 0.75f,
  ) {
    // verticalScroll lets a long catalog scroll inside the sheet's height limit.
    Column(
      Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      Txt(
        stringResource(Res.string.lib_snippets_run_title),
        color = Garrinor.colors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
      )

      // Each keystroke updates query, which re-keys `visible` and, in the grouped view, expands
      // every section.
      MobileFormInput(query, { query = it },
        placeholder = stringResource(Res.string.lib_snippets_search))

      // Group chips plus an inline expand-all / collapse-all toggle. The toggle
      // surfaces only on the All chip when there are group sections to drive.
      // The row is hidden outright on a catalog without categories (hasCategories).
      if (hasCategories(catalog)) {
        Row(
          Modifier.fillMaxWidth().padding(top = 2.dp),
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Chips are rebuilt only when the catalog changes, not on each keystroke.
          val chips = remember(catalog) { snippetGroupChips(catalog) }
          // weight(1f) gives the chips the remaining width, leaving space for the toggle at the
          // end of the row.
          FilterChipRow(chips, activeChip, { activeChip = it }, Modifier.weight(1f),
            labelFor = { key -> snippetGroupChipLabel(key) })
          if (activeChip == "All" && allSectionNames.isNotEmpty()) {
            // If every section is collapsed the toggle clears the set, and otherwise it collapses
            // all of them. Example: sections A and B with {A} collapsed becomes {A, B}.
            IconBtn(
              icon = if (allCollapsed) "unfold_more" else "unfold_less",
              onClick = remember(collapsedSections, allCollapsed, allSectionNames) {
                { collapsedSections = if (allCollapsed) emptySet() else allSectionNames.toSet() }
              },
              size = 24, glyphSize = 15.sp, tint = Garrinor.colors.dim,
              tooltip = stringResource(
                if (allCollapsed) Res.string.lib_expand_all else Res.string.lib_collapse_all),
            )
          }
        }
      }

      if (visible.isEmpty()) {
        val msg = when {
          // An empty catalog gets its own message, while an empty filter result gets the
          // no-matches text.
          catalog.isEmpty() -> stringResource(Res.string.lib_snippets_run_empty)
          else -> stringResource(Res.string.lib_snippets_no_matches)
        }
        Txt(msg, color = Garrinor.colors.faint, fontSize = 13.sp)
      } else if (hasCategories(visible) && activeChip == "All") {
        // A non-blank query overrides the per-group collapse, so every
        // matching section is shown expanded.
        for (section in groupSnippetsByCategory(visible)) {
          // Key by `section.name` so each group's header and cards keep their
          // own identity.
          val effCollapsed = query.isBlank() && section.name in collapsedSections
          androidx.compose.runtime.key(section.name) {
            // count is the size of the visible section, so while a query is active it counts only
            // matches.
            SnippetCategoryHeader(
              name = section.name,
              count = section.snippets.size,
              collapsed = effCollapsed,
              onToggle = remember(collapsedSections, section) {
                {
                  // Only this section's name is added or removed, so other sections keep their
                  // state.
                  collapsedSections = if (section.name in collapsedSections)
                    collapsedSections - section.name
                  else
                    collapsedSections + section.name
                }
              },
            )
            // A collapsed section shows only its header.
            if (!effCollapsed) {
              for (entry in section.snippets) {
                // Keying by entry.id keeps each card's composition tied to its entry when
                // filtering removes cards above it.
                androidx.compose.runtime.key(entry.id) {
                  MobileSnippetCard(
                    snippet = entry.snippet,
                    onClick = remember(entry, onRun) { { onRun(entry) } },
                  )
                }
              }
            }
          }
        }
      } else {
        // This flat list is used when a specific chip is selected or the visible entries have no
        // categories, and it keeps filterSnippets' order.
        for (entry in visible) {
          androidx.compose.runtime.key(entry.id) {
            MobileSnippetCard(
              snippet = entry.snippet,
              onClick = remember(entry, onRun) { { onRun(entry) } },
            )
          }
        }
      }

      // Adds a small gap below the last item at the bottom of the scrolling column.
      Spacer(Modifier.height(4.dp))
    }
  }
}
