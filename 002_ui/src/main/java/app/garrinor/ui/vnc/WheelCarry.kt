package app.garrinor.ui.vnc

import kotlin.math.abs

/** Accumulates fractional scroll and releases it in WHOLE clicks, not per event.
 *  Sub-click motion is carried until it reaches 1 instead of being truncated
 *  away on each event. The per-event clamp sits behind the accumulator and only
 *  bounds a single event's click count. */
class WheelCarry {
    private var carry = 0f

    /** Bank [delta] and return the whole clicks to emit this event, clamped to
     *  ±[MAX_STEPS_PER_EVENT]. */
    fun add(delta: Float): Int {
        carry += delta
        val whole = carry.toInt()        // truncate toward zero
        // For example, 0.4 then 0.7 gives 1.1, which emits 1 and keeps 0.1. A delta of -1.5 emits
        // -1 and keeps -0.5.
        carry -= whole                   // remainder stays banked
        // Clicks over the cap are dropped, because they were already removed from the carry.
        return whole.coerceIn(-MAX_STEPS_PER_EVENT, MAX_STEPS_PER_EVENT)
    }

    private companion object {
        // Per-event whole-click cap.
        const val MAX_STEPS_PER_EVENT = 8
    }
}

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
