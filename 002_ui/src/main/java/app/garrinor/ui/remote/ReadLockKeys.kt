/*
 * Reads the Scroll, Num and Caps Lock states from the AWT toolkit each time it is called, each key
 * on its own. The event argument is never read.
 */
package app.garrinor.ui.remote

import androidx.compose.ui.input.key.KeyEvent
import java.awt.Toolkit
import java.awt.event.KeyEvent as AwtKeyEvent

/**
 * The local lock keys as the platform has them now. [event] is the key being handled, if any; the
 * desktop toolkit already reflects it. A platform that can't tell reports them off.
 */
fun readLockKeys(@Suppress("UNUSED_PARAMETER") event: KeyEvent?): LockKeys {
    // An exception while reading one key makes only that key read as off. The other two are still
    // read.
    fun state(key: Int) = try {
        Toolkit.getDefaultToolkit().getLockingKeyState(key)
    } catch (_: Exception) {
        // Headless, or a toolkit without lock-key state (UnsupportedOperationException).
        false
    }
    return LockKeys(
        scroll = state(AwtKeyEvent.VK_SCROLL_LOCK),
        num = state(AwtKeyEvent.VK_NUM_LOCK),
        caps = state(AwtKeyEvent.VK_CAPS_LOCK),
    )
}
