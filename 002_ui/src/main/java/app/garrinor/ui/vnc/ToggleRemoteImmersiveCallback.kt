package app.garrinor.ui.vnc

import app.garrinor.ui.app.DesktopDesignState

/** `() -> Unit` callback that toggles remote-immersive mode on the [DesktopDesignState]. */
private class ToggleRemoteImmersiveCallback(private val state: DesktopDesignState) : () -> Unit {
    /**
     * Passes straight to the state and keeps no state of its own.
     */
    override fun invoke() = state.toggleRemoteImmersive()
}
