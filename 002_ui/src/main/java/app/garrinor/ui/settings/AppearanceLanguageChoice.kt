/*
 * Adapts a DesktopSettingsState into a (UiLanguage) -> Unit callback that forwards each chosen
 * language to chooseUiLanguage.
 */
package app.garrinor.ui.settings

import app.garrinor.ui.app.DesktopSettingsState
import app.garrinor.ui.i18n.UiLanguage

internal class AppearanceLanguageChoice(
    private val receiver: DesktopSettingsState,
) : (UiLanguage) -> Unit {
    override fun invoke(value: UiLanguage) = receiver.chooseUiLanguage(value)
}
