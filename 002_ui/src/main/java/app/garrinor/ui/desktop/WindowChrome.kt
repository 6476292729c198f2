package app.garrinor.ui.desktop

import androidx.compose.runtime.Composable

/**
 * Platform window-chrome glue handed to the shared Compose shell: the window
 * state it reads and the window actions it can trigger.
 */
class WindowChrome(
    /** Whether the window is currently maximized; read from composition. */
    val isMaximized: @Composable () -> Boolean,
    val onMinimize: () -> Unit,
    val onToggleMaximize: () -> Unit,
    val onClose: () -> Unit,
    /**
     * Tells the platform window whether fullscreen is active. Defaults to doing
     * nothing.
     */
    val setFullscreen: (active: Boolean) -> Unit = {},
    /** Wraps [content] with the area that drags the window. */
    val dragArea: @Composable (content: @Composable () -> Unit) -> Unit,
)
