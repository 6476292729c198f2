/*
 * Copies plain text to the AWT system clipboard with no ownership callback.
 */
package app.garrinor.ui.vault

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Puts [text] on the system clipboard. */
fun copyTextToClipboard(text: String) {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
