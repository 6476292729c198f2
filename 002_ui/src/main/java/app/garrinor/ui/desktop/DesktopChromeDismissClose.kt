/*
 * Packs DesktopDesignState.dismissClose into a bound () -> Any? value; calling invoke forwards to
 * dismissClose on the captured state object.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeDismissClose(target: Any) : FunctionReferenceImpl(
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
