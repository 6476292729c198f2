/*
 * Bound reference to DesktopDesignState.dismissClose, built the same way as
 * DesktopChromeDismissClose; invoke runs dismissClose on the captured receiver.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeDismissCloseAlt(target: Any) : FunctionReferenceImpl(
    0,
    target,
    DesktopDesignState::class.java,
    "dismissClose",
    "dismissClose()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as DesktopDesignState).dismissClose()
    }
}
