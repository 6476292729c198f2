/*
 * Helpers that turn outside text into text for on-screen display. All of them are built on
 * neutralised, which walks the string one UTF-16 unit at a time and rewrites or drops line-break,
 * tab, control and format characters. The label helpers add trimming or a fallback.
 * sanitizeServerText adds a character cap, and sanitizedFits tells whether that cap would cut.
 */
package app.garrinor.ui.design

import java.util.Locale

/** A field label in capitals, by the rules of the app's language. */
fun labelUppercase(label: String): String = label.uppercase(Locale.getDefault())

/**
 * A server- or peer-supplied name made safe to show on one line: control and format characters
 * (bidi overrides, zero-width marks) are dropped, line breaks and tabs become spaces, and the ends
 * are trimmed.
 */
fun untrustedLabel(text: String): String = neutralised(text, multiline = false).trim()

/**
 * Server text made safe to show: as [untrustedLabel] but keeping line breaks when [keepNewlines],
 * untrimmed, and cut to at most [maxChars] characters.
 */
fun sanitizeServerText(text: String, maxChars: Int, keepNewlines: Boolean): String {
    val clean = neutralised(text, keepNewlines)
    if (clean.length <= maxChars) return clean
    // Never end on half of a surrogate pair.
    val end = if (maxChars > 0 && clean[maxChars - 1].isHighSurrogate()) maxChars - 1 else maxChars
    return clean.substring(0, end)
}

/** Whether [sanitizeServerText] shows all of [text] within [maxChars] characters. */
fun sanitizedFits(text: String, maxChars: Int, keepNewlines: Boolean): Boolean =
    neutralised(text, keepNewlines).length <= maxChars

/** The title of a space opened from a file: the file's name, or [title] when it has none. */
fun spaceLabel(fileName: String, title: String): String = untrustedLabel(fileName).ifBlank { title }

/** The distinct non-blank folder names among [groups], trimmed and sorted without regard to case. */
fun folderNames(groups: List<String?>): List<String> =
    groups.mapNotNull { it?.trim()?.ifEmpty { null } }.distinct().sortedWith(String.CASE_INSENSITIVE_ORDER)

private fun neutralised(text: String, multiline: Boolean): String {
    val out = StringBuilder(text.length)
    for (c in text) {
        when {
            // With multiline off, every line break becomes a space. A CRLF therefore becomes one
            // space once its \r is dropped; with multiline on, it becomes one newline.
            c == '\n' || c == '\u2028' || c == '\u2029' -> out.append(if (multiline) '\n' else ' ')
            c == '\t' -> out.append(' ')
            // Control characters (\r of a CRLF included) and invisible format marks are dropped.
            Character.getType(c).let { it == Character.CONTROL.toInt() || it == Character.FORMAT.toInt() } -> Unit
            else -> out.append(c)
        }
    }
    return out.toString()
}
