/*
 * Wraps the settings state as a Float callback that forwards each line-height value unchanged to
 * chooseTerminalLineHeight.
 */
package app.garrinor.ui.settings

import app.garrinor.ui.app.DesktopSettingsState

internal class ChooseTerminalLineHeightAction(private val receiver: DesktopSettingsState) :
    Function1<Float, Unit> {
    override fun invoke(lineHeight: Float): Unit = receiver.chooseTerminalLineHeight(lineHeight)
}
