package app.garrinor.ui.snippet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.labelUppercase
import app.garrinor.ui.theme.Garrinor

/**
 * The heading of one category in a snippet or runbook list: its [name] ("" for the ungrouped) and
 * [count]; a click folds or opens it.
 */
@Composable
fun SnippetCategoryHeader(name: String, collapsed: Boolean, onToggle: () -> Unit, count: Int) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(role = Role.Button, onClick = onToggle)
            .padding(horizontal = 6.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sym(if (collapsed) "chevron_right" else "expand_more", size = 15.sp, color = Garrinor.colors.faint)
        Txt(
            labelUppercase(snippetGroupChipLabel(name)),
            Modifier.weight(1f),
            color = Garrinor.colors.dim,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.6.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Txt(count.toString(), color = Garrinor.colors.faint, fontSize = 10.5.sp)
    }
}
