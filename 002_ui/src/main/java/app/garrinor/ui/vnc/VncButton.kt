package app.garrinor.ui.vnc

/** Button bitmask bits, combined with bitwise or (left + right = 5). */
object VncButton {
    /**
     * Each value is a distinct power of two, e.g. BACK|FORWARD = 384.
     */
    const val LEFT = 1
    const val MIDDLE = 2
    const val RIGHT = 4
    const val WHEEL_UP = 8
    const val WHEEL_DOWN = 16
    const val WHEEL_LEFT = 32
    const val WHEEL_RIGHT = 64
    const val BACK = 128
    const val FORWARD = 256
}
