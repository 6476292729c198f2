package app.garrinor.ui.immersive

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Desktop has no system bars to hide, so the request does nothing.
 */
internal actual fun applyPlatformImmersive(hidden: Boolean) = Unit

/** No system-bar insets to collapse on desktop — returns [this] untouched. */
@Composable
actual fun Modifier.hiddenSystemBarsPadding(top: Boolean, bottom: Boolean): Modifier = this
