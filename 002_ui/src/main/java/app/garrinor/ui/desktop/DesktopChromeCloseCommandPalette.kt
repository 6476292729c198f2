/*
 * Lets a DesktopDesignState's closeCommandPalette be passed as a plain () -> Any? value, carrying
 * the method's name and JVM signature as reference metadata.
 */
package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopDesignState
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DesktopChromeCloseCommandPalette(target: Any) : FunctionReferenceImpl(
    0,
    target,
    DesktopDesignState::class.java,
    "closeCommandPalette",
    "closeCommandPalette()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as DesktopDesignState).closeCommandPalette()
    }
}
