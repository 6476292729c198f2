package app.garrinor.ui.mobile

import androidx.compose.runtime.DisposableEffectResult
import app.garrinor.ui.app.MobileDesignState

/** Clears the modal overlay flag when disposed. */
class ModalOverlayDisposable(private val state: MobileDesignState) : DisposableEffectResult {
    /**
     * Always sets false, whatever value the flag held when disposed.
     */
    override fun dispose() = state.modalOverlay(false)
}
