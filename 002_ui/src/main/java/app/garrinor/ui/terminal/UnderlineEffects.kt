package app.garrinor.ui.terminal

import androidx.compose.ui.graphics.PathEffect

/**
 * Path effects for dotted and dashed underlines.
 */
data class UnderlineEffects(val dotted: PathEffect, val dashed: PathEffect)
