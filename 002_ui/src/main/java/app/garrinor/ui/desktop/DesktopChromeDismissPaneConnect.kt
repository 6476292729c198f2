/*
 * Exposes dismissPaneConnect of one DesktopDesignState as a no-argument function; invoke casts the
 * captured target to that class before calling the method.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeDismissPaneConnect(target: Any) : FunctionReferenceImpl(
    0,
    target,
    DesktopDesignState::class.java,
    "dismissPaneConnect",
    "dismissPaneConnect()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as DesktopDesignState).dismissPaneConnect()
    }
}
