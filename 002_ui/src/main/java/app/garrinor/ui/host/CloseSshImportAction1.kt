/*
 * Holds one DesktopDesignState and, each time it is invoked as a no-argument function, calls
 * closeSshImport on that same state.
 */
package app.garrinor.ui.host

import app.garrinor.ui.app.DesktopDesignState

// Function reference to [DesktopDesignState.closeSshImport].
internal class CloseSshImportAction1(
    private val receiver: DesktopDesignState,
) : Function0<Unit> {

    override fun invoke() {
        receiver.closeSshImport()
    }
}
