/*
 * Draws a thin 24 dp bar under the workspace whose items are packed at its right end.
 */
package app.garrinor.ui.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.update.UpdateStatusItem

/** The thin bar under the workspace; its items sit at the right end (the update notice, when there is one). */
@Composable
fun StatusBar() {
    // spacedBy with Alignment.End packs items to the right with 12 dp between them, so any added
    // item lines up to the left of the update notice.
    Row(
        Modifier.fillMaxWidth().height(24.dp).background(Garrinor.colors.railBg).padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UpdateStatusItem()
    }
}
