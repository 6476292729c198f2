/*
 * Function reference of arity zero bound to a DesktopDesignState; invoke calls dismissCastError on
 * the receiver it was built with, casting it first.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeDismissCastError(target: Any) : FunctionReferenceImpl(
    0,
    target,
    DesktopDesignState::class.java,
    "dismissCastError",
    "dismissCastError()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as DesktopDesignState).dismissCastError()
    }
}
