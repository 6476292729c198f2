package app.garrinor.ui.session

/** Most panes shown at once. */
internal const val MAX_PANES = 4

/** Smallest share a pane can be resized or floored down to. */
internal const val MIN_PANE_WEIGHT = 0.15f

/**
 * Applies a drag of [delta] to the boundary between [boundary] and [boundary] + 1 in [weights].
 *
 * Growing one side shrinks the other by the same amount, clamped to [MIN_PANE_WEIGHT] so neither
 * side disappears — the pair is treated as a fixed budget.
 *
 * Returns `null` for a [boundary] outside the list. The returned list is a copy; [weights] is never
 * mutated.
 */
internal fun resizeAt(weights: List<Float>, boundary: Int, delta: Float): List<Float>? {
    // With fewer than two weights this range is empty, so every boundary returns null.
    if (boundary !in 0..weights.size - 2) return null

    val pair = weights[boundary] + weights[boundary + 1]
    // The pair's sum is fixed, so only the first side is clamped and the second gets the rest. For
    // example, [0.5, 0.5] with delta 0.4 becomes [0.85, 0.15].
    val first = (weights[boundary] + delta).coerceIn(MIN_PANE_WEIGHT, pair - MIN_PANE_WEIGHT)
    return weights.toMutableList().apply {
        this[boundary] = first
        this[boundary + 1] = pair - first
    }
}

/**
 * Redistributes [items] so no entry is below [MIN_PANE_WEIGHT], keeping the total at 1.
 *
 * Repeats for at most `size` passes rather than clamping once: handing out the floors can push
 * other entries below the floor in turn.
 *
 * Entries at or above the floor keep their relative shares: each takes `weight / surviving * room`,
 * where `room` is the space left after flooring the rest.
 */
internal fun <T> List<T>.floored(weightOf: (T) -> Float, copy: (T, Float) -> T): List<T> {
    var result = this
    repeat(size) {
        if (result.none { weightOf(it) < MIN_PANE_WEIGHT }) return result

        val clamped = result.count { weightOf(it) < MIN_PANE_WEIGHT }
        // For example, [0.05, 0.05, 0.9] floors two entries, leaving room 0.7. The 0.9 entry is
        // then scaled to 0.9 / 0.9 * 0.7 = 0.7.
        val room = 1f - clamped * MIN_PANE_WEIGHT
        val surviving = result.filter { weightOf(it) >= MIN_PANE_WEIGHT }.sumOf { weightOf(it).toDouble() }.toFloat()
        result = result.map { item ->
            val w = weightOf(item)
            when {
                w < MIN_PANE_WEIGHT -> copy(item, MIN_PANE_WEIGHT)
                surviving > 0f -> copy(item, w / surviving * room)
                // Nothing at or above the floor to scale: spread the room evenly.
                else -> copy(item, room / result.size)
            }
        }
    }
    return result
}

/**
 * Scales [items]' ratios back to summing 1 without changing anyone's relative share.
 */
internal fun <T> List<T>.rescaled(weightOf: (T) -> Float, copy: (T, Float) -> T): List<T> {
    // Summing in Double limits Float rounding before the divide.
    val total = sumOf { weightOf(it).toDouble() }.toFloat()
    // A non-positive total has no ratios to keep; split evenly instead of dividing by it.
    if (total <= 0f) return map { copy(it, 1f / size) }

    return map { copy(it, weightOf(it) / total) }
}
