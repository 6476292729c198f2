/*
 * Wraps the design state's openSyncSetup as a no-argument function that calls it on each invoke.
 */
package app.garrinor.ui.settings

import app.garrinor.ui.app.DesktopDesignState

private class OpenSyncSetupAction(private val receiver: DesktopDesignState) :
    Function0<Unit> {
    override fun invoke(): Unit = receiver.openSyncSetup()
}
