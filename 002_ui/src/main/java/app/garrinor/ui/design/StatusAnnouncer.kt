/*
 * Lets accessibility services announce a message through a 1 dp box that exists only for its
 * semantics.
 */
package app.garrinor.ui.design

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val ANNOUNCER_SIZE: Dp = 1.dp

/** A near-zero-size, invisible node whose semantics are a polite live region carrying [message]. */
@Composable
fun StatusAnnouncer(message: String) {
    Box(
        Modifier
            .size(ANNOUNCER_SIZE)
            .semantics {
                // In polite mode, a change to the description is read after any current speech
                // instead of interrupting it.
                liveRegion = LiveRegionMode.Polite
                contentDescription = message
            },
    )
}
