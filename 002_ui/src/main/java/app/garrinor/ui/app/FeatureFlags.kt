package app.garrinor.ui.app

import androidx.compose.runtime.Immutable

/**
 * Feature-flags UI.
 */
@Immutable
data class FeatureFlags(
    /** AI-функции. */
    val ai: Boolean = false,
)
