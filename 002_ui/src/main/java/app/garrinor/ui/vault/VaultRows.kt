package app.garrinor.ui.vault

import androidx.compose.runtime.Composable

/**
 * Emits no UI, so calling it adds nothing to the layout.
 */
@Composable
internal fun VaultRowsEmpty() {
    // Intentionally renders nothing.
}
