@file:JvmName("WheelCarryKt")

package app.garrinor.ui.vnc

import kotlin.math.abs

/** The ordered press/release masks that emit wheel [steps] on the axis chosen by
 *  sign (negative wheel-up/left, positive wheel-down/right), preserving the
 *  held-button [buttons] byte. */
fun wheelMasks(buttons: Int, steps: Int, negative: Int, positive: Int): List<Int> {
    if (steps == 0) return emptyList()
    val btn = if (steps < 0) negative else positive
    return buildList {
        // Three steps give six masks, alternating held plus wheel with held alone.
        repeat(abs(steps)) { add(buttons or btn); add(buttons) }   // press, release per notch
    }
}
