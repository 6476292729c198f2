/*
 * Adapts ByokModelState.onEndpointChange into a (String) -> Unit value, forwarding each endpoint
 * string unchanged.
 */
package app.garrinor.ui.mobile

import app.garrinor.ui.ai.ByokModelState

internal class ByokEndpointChange(
    private val state: ByokModelState,
) : (String) -> Unit {
    override fun invoke(endpoint: String) {
        state.onEndpointChange(endpoint)
    }
}
