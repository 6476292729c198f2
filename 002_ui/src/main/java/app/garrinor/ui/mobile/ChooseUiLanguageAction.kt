/*
 * Exposes MobileDesignState.chooseUiLanguage as a (UiLanguage) -> Unit value, handing each chosen
 * language to the state unchanged.
 */
package app.garrinor.ui.mobile

import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.i18n.UiLanguage

internal class ChooseUiLanguageAction(
    private val state: MobileDesignState,
) : (UiLanguage) -> Unit {
    override fun invoke(language: UiLanguage) {
        state.chooseUiLanguage(language)
    }
}
