package app.garrinor.ui.nav

import androidx.compose.runtime.Composable

/**
 * Desktop has no system back button / edge-swipe, so the handler is a no-op.
 */
@Composable
internal actual fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) = Unit
