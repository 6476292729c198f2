package app.garrinor.ui.vnc

import androidx.compose.runtime.DisposableEffectResult

import app.garrinor.ui.app.DesktopDesignState

/** Exits remote-immersive mode when the VNC view leaves composition. */
internal class ExitRemoteImmersiveOnDispose(private val state: DesktopDesignState) :
    DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so immersive mode never outlives the view.
     */
    override fun dispose() = state.exitRemoteImmersive()
}
