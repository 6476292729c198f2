/*
 * Exposes MobileDesignState.chooseTerminalCursorStyle as a (TerminalCursorStyle) -> Unit value,
 * and each call hands the chosen style to the state unchanged.
 */
package app.garrinor.ui.mobile

import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.terminal.TerminalCursorStyle

internal class ChooseTerminalCursorStyleAction(
    private val state: MobileDesignState,
) : (TerminalCursorStyle) -> Unit {
    override fun invoke(cursorStyle: TerminalCursorStyle) {
        state.chooseTerminalCursorStyle(cursorStyle)
    }
}
