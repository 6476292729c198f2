package app.garrinor.ui.terminal

/**
 * Escape character that starts both the CSI and SS3 forms.
 */
private const val ESC = "\u001b"

/**
 * The xterm key sequence for a cursor [key]. Normal cursor mode sends `CSI A/B/C/D` (`ESC [ X`);
 * application cursor mode (DECCKM, `ESC[?1h`, set by full-screen apps like htop/vim) sends `SS3 X`
 * (`ESC O X`).
 */
fun arrowSequence(key: ArrowKey, applicationCursor: Boolean): String =
    if (applicationCursor) "${ESC}O${key.finalByte}" else "$ESC[${key.finalByte}"
