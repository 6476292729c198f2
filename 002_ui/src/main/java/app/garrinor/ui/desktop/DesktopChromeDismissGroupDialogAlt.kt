/*
 * Bound no-argument reference to dismissGroupDialog, matching DesktopChromeDismissGroupDialog; the
 * target passed in must be a DesktopDesignState for invoke to succeed.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeDismissGroupDialogAlt(target: Any) : FunctionReferenceImpl(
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
