/*
 * Wraps a DesktopDesignState as a bound, zero-argument function reference whose invoke calls
 * closeBroadcast on it, so the target must be that type.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeCloseBroadcast(target: Any) : FunctionReferenceImpl(
    0,
    target,
    DesktopDesignState::class.java,
    "closeBroadcast",
    "closeBroadcast()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as DesktopDesignState).closeBroadcast()
    }
}
