/*
 * A no-argument callback that calls MobileDesignState.dismissRenameGroup on every invocation.
 */
package app.garrinor.ui.mobile

import app.garrinor.ui.app.MobileDesignState

internal class DismissRenameGroupAction(
    private val state: MobileDesignState,
) : () -> Unit {
    override fun invoke() {
        state.dismissRenameGroup()
    }
}
