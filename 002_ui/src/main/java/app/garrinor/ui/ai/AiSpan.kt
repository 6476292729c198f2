package app.garrinor.ui.ai

/** A run of reply text: plain, inline [code] or [bold]. */
data class AiSpan(val text: String, val code: Boolean = false, val bold: Boolean = false)
