/*
 * A callable bound to one DesktopDesignState; each invoke casts that receiver back and runs
 * closePairing, so a target of another type throws ClassCastException.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeClosePairing(target: Any) : FunctionReferenceImpl(
    0,
    target,
    DesktopDesignState::class.java,
    "closePairing",
    "closePairing()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as DesktopDesignState).closePairing()
    }
}
