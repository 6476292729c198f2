/*
 * Adapts DesktopDesignState.dismissRecordingNotice to the () -> Any? function type by binding the
 * given state and forwarding each invoke call to that method.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeDismissRecordingNotice(target: Any) : FunctionReferenceImpl(
    0,
    target,
    DesktopDesignState::class.java,
    "dismissRecordingNotice",
    "dismissRecordingNotice()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as DesktopDesignState).dismissRecordingNotice()
    }
}
