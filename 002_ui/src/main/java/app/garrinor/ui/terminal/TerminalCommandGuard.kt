package app.garrinor.ui.terminal

/**
 * Ctrl+O. It is also listed in RUN_LINE_CONTROLS, so it runs the line like CR and LF.
 */
const val ACCEPT_LINE_AND_DOWN: Char = '\u000F'

/** Control characters that run the current command line. */
val RUN_LINE_CONTROLS: CharArray = charArrayOf('\r', '\n', ACCEPT_LINE_AND_DOWN)
