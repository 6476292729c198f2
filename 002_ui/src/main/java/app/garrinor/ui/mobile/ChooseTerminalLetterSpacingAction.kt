/*
 * Forwards a Float letter spacing to MobileDesignState.chooseTerminalLetterSpacing as it is, and
 * no range check happens at this layer.
 */
package app.garrinor.ui.mobile

import app.garrinor.ui.app.MobileDesignState

internal class ChooseTerminalLetterSpacingAction(
    private val state: MobileDesignState,
) : (Float) -> Unit {
    override fun invoke(letterSpacing: Float) {
        state.chooseTerminalLetterSpacing(letterSpacing)
    }
}
