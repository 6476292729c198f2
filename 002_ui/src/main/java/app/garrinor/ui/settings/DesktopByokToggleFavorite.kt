/*
 * Passes each invoked string to toggleFavorite on the wrapped ByokModelState, exposed as a
 * (String) -> Unit callback.
 */
package app.garrinor.ui.settings

import app.garrinor.ui.ai.ByokModelState

internal class DesktopByokToggleFavorite(
    private val receiver: ByokModelState,
) : (String) -> Unit {
    override fun invoke(value: String) = receiver.toggleFavorite(value)
}
