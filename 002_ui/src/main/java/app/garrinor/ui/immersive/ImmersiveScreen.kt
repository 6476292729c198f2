package app.garrinor.ui.immersive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import app.garrinor.ui.secure.SecureFlagController

/**
 * Account of holders of an **immersive** request. Same single-owner model as the secure flag
 * ([SecureFlagController]), but the held state is applied through [applyPlatformImmersive].
 */
private val immersiveController: SecureFlagController = SecureFlagController(::applyPlatformImmersive)

/**
 * Request the immersive presentation of the system bars while the screen is visible.
 *
 * @param enabled when false, the call is a no-op. It is the effect key, so a live toggle
 * re-registers the effect.
 */
@Composable
fun ImmersiveScreen(enabled: Boolean = true) {
    // Keying on enabled disposes the old effect before the new one runs. The onDispose check uses
    // the captured enabled value, so each release matches an earlier acquire.
    DisposableEffect(enabled) {
        if (enabled) immersiveController.acquire()
        onDispose { if (enabled) immersiveController.release() }
    }
}
