/*
 * Keeps the DesktopDesignState passed at construction and calls its closeSshImport on every
 * invocation, returning Unit.
 */
package app.garrinor.ui.host

import app.garrinor.ui.app.DesktopDesignState

// Function reference to [DesktopDesignState.closeSshImport].
internal class CloseSshImportAction2(
    private val receiver: DesktopDesignState,
) : Function0<Unit> {

    override fun invoke() {
        receiver.closeSshImport()
    }
}
