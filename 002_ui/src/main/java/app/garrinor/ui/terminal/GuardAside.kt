package app.garrinor.ui.terminal

/**
 * length is nullable, so readers must handle a missing length.
 */
data class GuardAside(
    val line: String,
    val length: Int?,
    val onLine: Boolean,
)
