/*
 * Wraps a DesktopSettingsState as a (RenderBackend) -> Unit function object, so each invocation
 * passes its value straight to chooseRenderBackend.
 */
package app.garrinor.ui.settings

import app.garrinor.ui.app.DesktopSettingsState
import app.garrinor.ui.app.RenderBackend

internal class AppearanceRenderBackendChoice(
    private val receiver: DesktopSettingsState,
) : (RenderBackend) -> Unit {
    override fun invoke(value: RenderBackend) = receiver.chooseRenderBackend(value)
}
