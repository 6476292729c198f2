/*
 * Holds ready-made composable lambdas that draw the vault screens, the editor, trash and assistant
 * previews, and the mobile host monitor sheet. Each one passes fixed arguments and no-op
 * callbacks, so it can be drawn alone without live state. The gate variants wrap a preview in
 * GateScreenPreview, and the wrapper calls its content unchanged.
 */
package app.garrinor.ui.desktop

import androidx.compose.runtime.Composable
import app.garrinor.ui.metrics.MetricsAvailability
import app.garrinor.ui.metrics.PREVIEW_HOST_METRICS
import app.garrinor.ui.metrics.PREVIEW_METRICS_HISTORY
import app.garrinor.ui.mobile.MobileHostMonitorSheet
import app.garrinor.ui.vault.DesktopCorruptedScreen
import app.garrinor.ui.vault.DesktopCreateScreen
import app.garrinor.ui.vault.DesktopResetScreen
import app.garrinor.ui.vault.DesktopUnlockScreen

/**
 * Calls the given content as it is and adds no theme or frame of its own.
 */
internal val screenshotWrapper: @Composable ((@Composable () -> Unit) -> Unit) = { it() }
internal val screenshotCreateScreen: (@Composable () -> Unit) = { DesktopCreateScreen(error = null, onCreate = { _, _ -> }) }
/**
 * biometricAvailable is true, so the unlock screen shows its biometric path.
 */
internal val screenshotUnlockScreen: (@Composable () -> Unit) = { DesktopUnlockScreen(error = null, biometricAvailable = true, onUnlock = {}, onBiometricUnlock = {}, onReset = {}) }
internal val screenshotCorruptedScreen: (@Composable () -> Unit) = { DesktopCorruptedScreen(onReset = {}) }
internal val screenshotResetScreen: (@Composable () -> Unit) = { DesktopResetScreen(onSubmit = {}, onBack = {}) }
internal val editorPreviewContent: @Composable () -> Unit = { EditorPreview() }
internal val gateEditorPreviewContent: @Composable () -> Unit = { GateScreenPreview(content = editorPreviewContent) }
internal val trashPreviewContent: @Composable () -> Unit = { TrashPreview() }
internal val gateTrashPreviewContent: @Composable () -> Unit = { GateScreenPreview(content = trashPreviewContent) }
internal val assistantPreviewContent: @Composable () -> Unit = { AssistantPreview() }
internal val gateAssistantPreviewContent: @Composable () -> Unit = {
    GateScreenPreview(content = assistantPreviewContent)
}
/**
 * Passes fixed clock values instead of the real time: nowMs 0 and a last poll at 5 000 ms. It also
 * passes sample metrics and history, fixed uptimes and an empty log.
 */
internal val screenshotMonitorSheet: (@Composable () -> Unit) = { MobileHostMonitorSheet(metrics = PREVIEW_HOST_METRICS, history = PREVIEW_METRICS_HISTORY, uptimeSeconds = 384_000L, uptimeDeltaSeconds = 96_000L, availability = MetricsAvailability.Live, logLines = emptyList(), lastPollAtMs = 5_000, onDismiss = {}, nowMs = 0L) }
