/*
 * Forwards an Int scrollback value to MobileDesignState.chooseTerminalScrollback without checking
 * it for zero or negative values.
 */
package app.garrinor.ui.mobile

import app.garrinor.ui.app.MobileDesignState

internal class ChooseTerminalScrollbackAction(
    private val state: MobileDesignState,
) : (Int) -> Unit {
    override fun invoke(scrollback: Int) {
        state.chooseTerminalScrollback(scrollback)
    }
}
