/*
 * Carries a DesktopDesignState receiver plus the name and signature of dismissGroupDialog; invoke
 * performs that call on the receiver without any arguments.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeDismissGroupDialog(target: Any) : FunctionReferenceImpl(
    0,
    target,
    DesktopDesignState::class.java,
    "dismissGroupDialog",
    "dismissGroupDialog()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as DesktopDesignState).dismissGroupDialog()
    }
}
