package app.garrinor.ui.terminal

/** Публикует [text] в системный «основной» буфер выделения. */
internal suspend fun publishPrimarySelection(text: String) {
    // Only delegates the platform write; this function adds no further behaviour.
    writePrimary(text)
}
