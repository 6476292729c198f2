package app.garrinor.ui.design

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Stable

/**
 * A note shown beside a row: its interaction source, optional text and visibility.
 */
@Stable
data class RowNote(
    val interaction: MutableInteractionSource,
    val text: String?,
    val visible: Boolean,
)
