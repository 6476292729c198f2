package app.garrinor.ui.terminal

// Direct clipboard access.
interface DirectClipboard {
    /** Whether this instance currently owns the clipboard. */
    fun owns(): Boolean

    /** Reads the current clipboard text, or null if unavailable. */
    fun read(): String?

    /** Writes [text] to the clipboard. Returns true on success. */
    fun write(text: String): Boolean
}
