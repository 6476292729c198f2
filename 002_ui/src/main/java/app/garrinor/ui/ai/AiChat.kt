/*
 * Draws the assistant's chat pieces in Compose: a message bubble, an error notice and the quick
 * chat's fold-out header. The bubble aligns by role and runs only assistant text through
 * AssistantAnswer.safeText. The error view turns an AiFailure into text with aiFailureMessage and
 * draws it either inline or as a framed row. All colors come from the app theme.
 */
package app.garrinor.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.ai.AiRole
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.theme.Garrinor

/** One chat message: the user's on the right, the assistant's (display-filtered) on the left. */
@Composable
fun AiChatBubble(role: AiRole, text: String, modifier: Modifier = Modifier) {
    val colors = Garrinor.colors
    val mine = role == AiRole.USER
    // User text shows as typed, while assistant text is filtered. remember, keyed on the text,
    // reruns the filter only when the text changes, for example on each streamed delta.
    val shown = if (mine) text else remember(text) { AssistantAnswer.safeText(text) }
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        Box(
            Modifier
                .widthIn(max = 560.dp)
                .clip(shape)
                .background(if (mine) colors.cyan14 else colors.surface2)
                .border(1.dp, colors.line, shape)
                .padding(horizontal = 11.dp, vertical = 8.dp),
        ) {
            // SelectionContainer lets the user select and copy the message text.
            SelectionContainer { Txt(shown, color = colors.text, fontSize = 12.5.sp, lineHeight = 18.sp) }
        }
    }
}

/** Why an answer didn't come; [inline] under a field, else as a framed row in a conversation. */
@Composable
fun AiChatError(failure: AiFailure, inline: Boolean = false, modifier: Modifier = Modifier) {
    val colors = Garrinor.colors
    val text = aiFailureMessage(failure)
    if (inline) {
        // The inline form returns early, with no icon or background, so it can sit under a field.
        Txt(text, modifier.padding(top = 6.dp), color = colors.sunset, fontSize = 11.5.sp, lineHeight = 15.sp)
        return
    }
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(shape)
            .background(colors.dangerBg)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sym("error_outline", 15.sp, colors.sunset)
        // weight(1f) gives the message the rest of the row to wrap in, keeping the icon at its
        // left.
        Txt(text, Modifier.weight(1f), color = colors.text, fontSize = 12.sp, lineHeight = 16.sp)
    }
}

/** The fold-out header of the quick chat: [title] over [subtitle], a chevron that tells [expanded]. */
@Composable
fun AiQuickChatHeader(title: String, subtitle: String, expanded: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    val colors = Garrinor.colors
    // Role.Button together with stateDescription lets accessibility services announce the header
    // as a button and say whether it is expanded or collapsed.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button, onClick = onToggle)
            .semantics { stateDescription = if (expanded) "expanded" else "collapsed" }
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sym("auto_awesome", 16.sp, colors.amber)
        Column(Modifier.weight(1f)) {
            Txt(title, color = colors.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Txt(subtitle, color = colors.dim, fontSize = 11.5.sp, lineHeight = 16.sp)
        }
        // The chevron points up when expanded and down when collapsed.
        Sym(if (expanded) "expand_less" else "expand_more", 18.sp, colors.dim)
    }
}
