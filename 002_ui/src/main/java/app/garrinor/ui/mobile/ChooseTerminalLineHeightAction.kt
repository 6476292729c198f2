/*
 * Forwards a Float line height to MobileDesignState.chooseTerminalLineHeight as it is, with no
 * clamping at this layer.
 */
package app.garrinor.ui.mobile

import app.garrinor.ui.app.MobileDesignState

internal class ChooseTerminalLineHeightAction(
    private val state: MobileDesignState,
) : (Float) -> Unit {
    override fun invoke(lineHeight: Float) {
        state.chooseTerminalLineHeight(lineHeight)
    }
}
