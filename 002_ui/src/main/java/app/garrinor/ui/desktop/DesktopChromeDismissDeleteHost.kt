/*
 * Turns the given DesktopDesignState into a zero-argument callback: invoke casts the bound
 * receiver and calls its dismissDeleteHost method directly.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeDismissDeleteHost(target: Any) : FunctionReferenceImpl(
    0,
    target,
    DesktopDesignState::class.java,
    "dismissDeleteHost",
    "dismissDeleteHost()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as DesktopDesignState).dismissDeleteHost()
    }
}
