package app.garrinor.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Closes a panel as soon as it stops being available.
 */
@Composable
fun CloseWhenUnavailable(available: Boolean, close: () -> Unit) {
    // Also runs on first composition, so a panel that starts unavailable closes at once.
    LaunchedEffect(available) {
        if (!available) close()
    }
}
