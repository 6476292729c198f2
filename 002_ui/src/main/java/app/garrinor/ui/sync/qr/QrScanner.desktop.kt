package app.garrinor.ui.sync.qr

import androidx.compose.runtime.Composable

// На desktop камеры нет: сканер недоступен, экран сканера ничего не рисует.
internal val qrScannerAvailable: Boolean = false

/**
 * Draws nothing and never calls onResult or onCancel.
 */
@Composable
internal fun QrScannerScreen(
    onResult: (String) -> Unit,
    onCancel: () -> Unit,
) = Unit
