/*
 * Adapts the settings state's terminal font chooser into a one-argument function that forwards
 * each chosen font unchanged.
 */
package app.garrinor.ui.settings

import app.garrinor.ui.app.DesktopSettingsState
import app.garrinor.ui.terminal.TerminalFont

internal class ChooseTerminalFontAction(private val receiver: DesktopSettingsState) :
    Function1<TerminalFont, Unit> {
    override fun invoke(font: TerminalFont): Unit = receiver.chooseTerminalFont(font)
}
