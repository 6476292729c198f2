package app.garrinor.ui.mobile

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Hides the software keyboard, if any, when disposed. */
class KeyboardHideDisposable(private val keyboard: SoftwareKeyboardController?) :
    DisposableEffectResult {
    /**
     * A null controller makes dispose a no-op.
     */
    override fun dispose() {
        keyboard?.hide()
    }
}
