package app.garrinor.ui.nav

import androidx.compose.runtime.Composable

/**
 * Desktop has no system back button / edge-swipe, so the handler is a no-op.
 */
@Composable
internal fun PlatformBackHandler(enabled: Boolean = true, onBack: () -> Unit) = Unit
