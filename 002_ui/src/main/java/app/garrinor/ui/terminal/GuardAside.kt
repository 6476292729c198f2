package app.garrinor.ui.terminal

/**
 * What the production guard reads from input about to be sent. [line] is the command line the
 * guard judges: what is already typed after the prompt plus the input up to its run key, or the
 * first risky line of a multi-line input. [length] is how many input characters come before the
 * first run key, null when the input runs no line; [onLine] is false when the command goes on
 * past the cursor's row, where the guard does not read.
 */
data class GuardAside(
    val line: String,
    val length: Int?,
    val onLine: Boolean,
)
