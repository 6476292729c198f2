/*
 * A no-argument callback that calls MobileDesignState.dismissCastError on every invocation.
 */
package app.garrinor.ui.mobile

import app.garrinor.ui.app.MobileDesignState

internal class DismissCastErrorAction(
    private val state: MobileDesignState,
) : () -> Unit {
    override fun invoke() {
        state.dismissCastError()
    }
}
