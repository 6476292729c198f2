/*
 * Wraps the settings state as a Float callback that passes each letter-spacing value straight to
 * chooseTerminalLetterSpacing.
 */
package app.garrinor.ui.settings

import app.garrinor.ui.app.DesktopSettingsState

internal class ChooseTerminalLetterSpacingAction(private val receiver: DesktopSettingsState) :
    Function1<Float, Unit> {
    override fun invoke(letterSpacing: Float): Unit = receiver.chooseTerminalLetterSpacing(letterSpacing)
}
