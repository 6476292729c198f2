/*
 * Reads and writes plain text on the AWT system clipboard and on the X11 PRIMARY selection, and
 * converts between text and Compose clip entries. [PlatformDirectClipboard], [readPrimary] and
 * [writePrimary] all go through [readText] and [writeText]. Those take the clipboard as a lambda
 * so that even the lookup happens inside runCatching. Every failure therefore comes back as null
 * or false rather than as an exception. All the AWT calls are blocking.
 */
package app.garrinor.ui.terminal

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ClipEntry
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable

/**
 * The AWT system clipboard. It owns the clipboard whenever there is a display: then reads and
 * writes skip Compose, whose entry only sees what this window put there.
 */
object PlatformDirectClipboard : DirectClipboard {
    /**
     * A headless environment has no system clipboard, so in that case the Compose clipboard is
     * left in charge.
     */
    override fun owns(): Boolean = !GraphicsEnvironment.isHeadless()

    override fun read(): String? = readText { Toolkit.getDefaultToolkit().systemClipboard }

    override fun write(text: String): Boolean = writeText(text) { Toolkit.getDefaultToolkit().systemClipboard }
}

/** A Compose clipboard entry holding [text] as plain text. */
// On desktop an entry is an AWT Transferable, and building one is still marked experimental.
@OptIn(ExperimentalComposeUiApi::class)
internal fun plainTextClipEntry(text: String): ClipEntry = ClipEntry(StringSelection(text))

/** The plain text of this entry, or null when it holds none. */
@OptIn(ExperimentalComposeUiApi::class)
internal suspend fun ClipEntry.readPlainText(): String? {
    // Only an AWT Transferable can carry text here. Any other native entry reads as no text.
    val transferable = nativeClipEntry as? Transferable ?: return null
    // getTransferData can throw even after the flavour check, for example when the contents change
    // in between. Such a failure reads as null.
    return runCatching {
        if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            transferable.getTransferData(DataFlavor.stringFlavor) as? String
        } else null
    }.getOrNull()
}

/**
 * The X11 PRIMARY selection's text, or null when there is none or no PRIMARY (off X11, headless).
 * Blocking: callers run it off the UI thread.
 */
internal fun readPrimary(): String? = readText { Toolkit.getDefaultToolkit().systemSelection }

/** Puts [text] into the X11 PRIMARY selection; nothing happens where there is none. Blocking. */
internal fun writePrimary(text: String) {
    // On platforms without PRIMARY, systemSelection is null, so writeText returns false. That
    // result is ignored here.
    writeText(text) { Toolkit.getDefaultToolkit().systemSelection }
}

/**
 * The text on the clipboard [source] gives, or null. The source is looked up inside the guard: a
 * headless toolkit throws instead of returning a clipboard, and a busy one throws on read.
 */
private fun readText(source: () -> Clipboard?): String? = runCatching {
    // The return inside the runCatching lambda leaves readText itself, because runCatching is
    // inline. A missing clipboard therefore yields null directly.
    val clipboard = source() ?: return null
    // Text is requested only when the clipboard offers a string flavour. Images or file lists
    // yield null.
    if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
        clipboard.getData(DataFlavor.stringFlavor) as? String
    } else null
}.getOrNull()

/** Writes [text] to the clipboard [source] gives; false when there is none or it refused. */
private fun writeText(text: String, source: () -> Clipboard?): Boolean = runCatching {
    val clipboard = source() ?: return false
    // No owner is passed, so nothing is notified when another application later replaces the
    // contents.
    clipboard.setContents(StringSelection(text), null)
    true
}.getOrDefault(false)
