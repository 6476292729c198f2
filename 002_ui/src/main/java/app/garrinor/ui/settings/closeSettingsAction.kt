/*
 * Wraps a DesktopDesignState into a no-argument callback that closes its settings.
 */
package app.garrinor.ui.settings

import app.garrinor.ui.app.DesktopDesignState

/** Bound reference to [DesktopDesignState.closeSettings]. */
internal fun closeSettingsAction(receiver: DesktopDesignState): () -> Unit {
    return receiver::closeSettings
}
