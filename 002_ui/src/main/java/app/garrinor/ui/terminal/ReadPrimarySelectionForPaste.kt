package app.garrinor.ui.terminal

/** Читает текст системного «основного» буфера выделения для вставки. */
internal suspend fun readPrimarySelectionForPaste() = readPrimary()
