package app.garrinor.ui.design

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.font.FontFamily

/**
 * The fonts a design provides: a proportional [ui] face, a [mono] face and an icon
 * [symbols] face.
 */
@Immutable
data class DesignFonts(
    val ui: FontFamily,
    val mono: FontFamily,
    val symbols: FontFamily,
)
