/*
 * Bound zero-argument reference to DesktopDesignState.closeCast: invoke casts the stored receiver
 * to that state class and calls closeCast on it.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeCloseCast(target: Any) : FunctionReferenceImpl(
    0,
    target,
    DesktopDesignState::class.java,
    "closeCast",
    "closeCast()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as DesktopDesignState).closeCast()
    }
}
