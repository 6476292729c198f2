package app.garrinor.ui.terminal

/** Cursor direction for [arrowSequence]; [finalByte] is the final character of the sequence. */
enum class ArrowKey(val finalByte: Char) {
    /**
     * Final bytes follow xterm: A up, B down, C right, D left.
     */
    Up('A'), Down('B'), Right('C'), Left('D'),
}
