/*
 * Wraps ByokModelState.onKeyChange as a (String) -> Unit value, passing every key string straight
 * through.
 */
package app.garrinor.ui.mobile

import app.garrinor.ui.ai.ByokModelState

internal class ByokKeyChange(
    private val state: ByokModelState,
) : (String) -> Unit {
    override fun invoke(key: String) {
        state.onKeyChange(key)
    }
}
