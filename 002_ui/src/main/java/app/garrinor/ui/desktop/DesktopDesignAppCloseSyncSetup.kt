/*
 * Binds a DesktopDesignState's closeSyncSetup as a zero-argument function, like
 * DesktopChromeCloseSyncSetup; invoke casts the stored receiver and calls that method.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopDesignAppCloseSyncSetup(target: Any) : FunctionReferenceImpl(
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
