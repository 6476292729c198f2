/*
 * Adapts the design state's assistant-focus consumption into a plain () -> Unit callback that can
 * be passed around.
 */
package app.garrinor.ui.terminal

import app.garrinor.ui.app.DesktopDesignState

internal class ConsumeAssistantFocusFunction(
    private val designState: DesktopDesignState,
) : () -> Unit {
    override fun invoke() {
        designState.consumeAssistantFocus()
    }
}
