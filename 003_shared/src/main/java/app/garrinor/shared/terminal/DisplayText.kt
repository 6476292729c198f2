/*
 * Decides per UTF-16 unit whether remote text may show a character, dropping controls and
 * invisible format characters.
 */
package app.garrinor.shared.terminal

/**
 * Whether [c] may be shown as it is in text from a remote party (an AI answer, a label). Control
 * characters other than newline and tab are dropped, and so are invisible format characters: bidi
 * controls and overrides, zero-width spaces, the soft hyphen, the BOM, which can make text read
 * differently from what it is. ZWJ and ZWNJ stay, as emoji and several scripts need them.
 */
fun isSafeDisplayChar(c: Char): Boolean = when {
    // Newline and tab are CONTROL characters, so they must be accepted before the category test.
    c == '\n' || c == '\t' -> true
    // ZWNJ and ZWJ are FORMAT characters and would be dropped by the next branch, so this test has
    // to come first.
    c == '\u200C' || c == '\u200D' -> true
    c.category == CharCategory.CONTROL || c.category == CharCategory.FORMAT -> false
    // The high half of U+E0000..U+E03FF: tag characters (invisible, they can carry hidden ASCII)
    // and variation selectors. The low half left behind shows as a mark, so nothing stays hidden.
    c == '\uDB40' -> false
    else -> true
}
