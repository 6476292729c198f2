/*
 * Bound zero-argument function reference to DesktopDesignState.lock; invoking it calls lock on the
 * state it captured, which must be that type.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeLock(target: Any) : FunctionReferenceImpl(
    0,
    target,
    DesktopDesignState::class.java,
    "lock",
    "lock()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as DesktopDesignState).lock()
    }
}
