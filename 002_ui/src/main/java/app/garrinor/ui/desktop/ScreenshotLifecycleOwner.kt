package app.garrinor.ui.desktop

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A lifecycle that is permanently RESUMED, for Compose content rendered for a
 * screenshot rather than shown in a live window. The state is set once and
 * never moves.
 */
private class ScreenshotLifecycleOwner : LifecycleOwner {
    /**
     * createUnsafe skips the main-thread check, so this works on whatever thread renders the
     * screenshot.
     */
    override val lifecycle: LifecycleRegistry =
        LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
}
