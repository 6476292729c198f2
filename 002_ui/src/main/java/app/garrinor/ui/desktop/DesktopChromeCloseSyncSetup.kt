/*
 * Binds closeSyncSetup of the given DesktopDesignState into a no-argument function object;
 * invoking it runs that method on the captured receiver.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeCloseSyncSetup(target: Any) : FunctionReferenceImpl(
    0,
    target,
    DesktopDesignState::class.java,
    "closeSyncSetup",
    "closeSyncSetup()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as DesktopDesignState).closeSyncSetup()
    }
}
