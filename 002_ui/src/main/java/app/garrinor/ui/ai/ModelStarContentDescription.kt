/*
 * Sets the stored star label as the content description on whatever semantics receiver it is
 * invoked with.
 */
package app.garrinor.ui.ai

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private class ModelStarContentDescription(
    private val starLabel: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = starLabel
    }
}
