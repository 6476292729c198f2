/*
 * Forwards each key string it is invoked with, unchanged, to onKeyChange on the held
 * ByokModelState.
 */
package app.garrinor.ui.settings

import app.garrinor.ui.ai.ByokModelState

internal class DesktopByokKeyChange(
    private val receiver: ByokModelState,
) : (String) -> Unit {
    override fun invoke(value: String) = receiver.onKeyChange(value)
}
