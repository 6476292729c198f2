package app.garrinor.ui.immersive

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Applies the platform's immersive presentation of the system bars.
 * Desktop has no system bars to hide, so the request does nothing.
 */
internal fun applyPlatformImmersive(hidden: Boolean) = Unit

/**
 * Padding for system bars while they are hidden.
 * No system-bar insets to collapse on desktop — returns [this] untouched.
 */
@Composable
fun Modifier.hiddenSystemBarsPadding(top: Boolean = true, bottom: Boolean = false): Modifier = this
