/*
 * Exposes MobileDesignState.chooseTerminalFont as a (TerminalFont) -> Unit value, forwarding each
 * selected font to the state unchanged.
 */
package app.garrinor.ui.mobile

import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.terminal.TerminalFont

internal class ChooseTerminalFontAction(
    private val state: MobileDesignState,
) : (TerminalFont) -> Unit {
    override fun invoke(font: TerminalFont) {
        state.chooseTerminalFont(font)
    }
}
