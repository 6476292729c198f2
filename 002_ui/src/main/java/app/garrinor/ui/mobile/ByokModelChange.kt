/*
 * Wraps ByokModelState.onModelChange as a (String) -> Unit value, passing every model string
 * straight through.
 */
package app.garrinor.ui.mobile

import app.garrinor.ui.ai.ByokModelState

internal class ByokModelChange(
    private val state: ByokModelState,
) : (String) -> Unit {
    override fun invoke(model: String) {
        state.onModelChange(model)
    }
}
