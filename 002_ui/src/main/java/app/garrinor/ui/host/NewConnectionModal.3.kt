package app.garrinor.ui.host

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garrinor.ui.theme.Garrinor

/**
 * Tapping anywhere on the surface, including the gaps between pills, focuses the draft input;
 * indication is null, so no ripple is drawn over the whole box.
 */
@Composable
private fun newConnectionTagInput(
    form: NewConnectionFormState,
    tagDraft: MutableState<String>,
    tagFocused: MutableState<Boolean>,
    tagFocus: FocusRequester,
) {
    // One bordered surface: committed tags and the draft input flow inside it.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier =
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(7.dp))
                .background(Garrinor.colors.bg)
                .border(1.dp, Garrinor.colors.cyan14, RoundedCornerShape(7.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember { { tagFocus.requestFocus() } },
                )
                .padding(horizontal = 10.dp, vertical = 7.dp),
    ) {
        form.tags.forEach { tag ->
            key(tag) {
                // Keyed on form and tag so each pill keeps the same remove lambda across
                // recompositions.
                val remove = remember(form, tag) { { form.removeTag(tag) } }
                RemovableTagPill(tag = tag, onRemove = remove)
            }
        }
        // The input is emitted last, so it always follows the pills and wraps to a new row when
        // they fill the width.
        TagInput(
            draft = tagDraftText(tagDraft),
            onDraftChange =
                remember(form, tagDraft) {
                    { v -> onTagDraftChange(form, tagDraft, v) }
                },
            onAdd =
                remember(form, tagDraft) {
                    {
                        // Read the draft before clearing it; in the reverse order addTag would
                        // receive an empty string.
                        form.addTag(tagDraftText(tagDraft))
                        setTagDraftText(tagDraft, "")
                    }
                },
            onFocusChanged = remember(tagFocused) { { onTagFocusChange(tagFocused, it) } },
            modifier = Modifier.focusRequester(tagFocus),
        )
    }
}

/**
 * Menu of tag suggestions, sized to [width]. Picking one adds it as a tag and clears the draft.
 */
@Composable
private fun newConnectionSuggestions(
    tagSugs: List<String>,
    form: NewConnectionFormState,
    tagDraft: MutableState<String>,
    width: Dp,
) {
    SuggestionMenu(width = width) {
        tagSugs.forEach { tag ->
            key(tag) {
                // The "#" is display only; addTag gets the bare tag.
                SuggestionRow(
                    text = "#$tag",
                    onClick = {
                        form.addTag(tag)
                        setTagDraftText(tagDraft, "")
                    },
                )
            }
        }
    }
}
