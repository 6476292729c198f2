package app.garrinor.ui.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the current system-clipboard text for the paste reads, on whichever
 * backend owns the clipboard.
 *
 * When [direct] [owns][DirectClipboard.owns] the clipboard, the text is read
 * straight from the platform clipboard, bypassing Compose. If that read finds
 * nothing, this returns null. Otherwise the text is read back through Compose's
 * [Clipboard] entry. A missing or non-text entry yields null.
 */
private suspend fun fetchSystemClipboardText(clipboard: Clipboard, direct: DirectClipboard = PlatformDirectClipboard): String? {
    // The direct backend's ownership check and read run on Dispatchers.Default, not on the
    // caller's dispatcher.
    val text = withContext(Dispatchers.Default) { if (direct.owns()) direct.read() else null }
    if (text != null) return text
    // An empty read from the owning backend is final. Compose is consulted only when the direct
    // backend does not own the clipboard, which is checked again here.
    if (direct.owns()) return null
    return clipboard.getClipEntry()?.readPlainText()
}

/**
 * Builds the production [SystemClipboard], wired to whichever backend owns the
 * clipboard. If [direct] owns it, reads and writes go straight to the platform
 * clipboard. Otherwise they go through Compose's [Clipboard] and its `setClipEntry`.
 */
fun systemClipboard(
    clipboard: Clipboard,
    direct: DirectClipboard = PlatformDirectClipboard,
): SystemClipboard =
    object : SystemClipboard {
        override suspend fun read(): String? = fetchSystemClipboardText(clipboard, direct)

        override suspend fun write(text: String) {
            // null when the direct backend does not own the clipboard
            val landed: Boolean? = withContext(Dispatchers.Default) {
                if (direct.owns()) direct.write(text) else null
            }
            if (landed != null) {
                when (landed) {
                    // A refused write throws IllegalStateException instead of falling back to
                    // Compose. Only the non-owning case reaches setClipEntry.
                    false -> error("the platform clipboard refused the text")
                    true -> return
                }
            }
            clipboard.setClipEntry(plainTextClipEntry(text))
        }
    }

/**
 * An explicitly scoped [SystemClipboard]. When null, [rememberSystemClipboard]
 * builds one from Compose's [LocalClipboard].
 */
val LocalSystemClipboard = staticCompositionLocalOf<SystemClipboard?> { null }

/** The terminal surface's [SystemClipboard]. Uses [LocalSystemClipboard] when one
 * is provided. Otherwise it captures Compose's [LocalClipboard] and builds a
 * clipboard once per composition, not per call. */
@Composable
fun rememberSystemClipboard(): SystemClipboard =
    LocalSystemClipboard.current ?: run {
        val clipboard = LocalClipboard.current
        // Keyed on the clipboard, so a different LocalClipboard instance builds a new wrapper.
        remember(clipboard) { systemClipboard(clipboard) }
    }
