/*
 * A no-argument callback that calls MobileDesignState.closeCast each time it is invoked.
 */
package app.garrinor.ui.mobile

import app.garrinor.ui.app.MobileDesignState

internal class CloseCastAction(
    private val state: MobileDesignState,
) : () -> Unit {
    override fun invoke() {
        state.closeCast()
    }
}
