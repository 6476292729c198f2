package app.garrinor.ui.files

/** The line terminator to save with. */
public enum class LineEnding {
    /**
     * Unix `\n` endings.
     */
    Lf,
    /**
     * Windows `\r\n` endings.
     */
    Crlf,

    /** Classic Mac `\r` endings. */
    Cr,
}
