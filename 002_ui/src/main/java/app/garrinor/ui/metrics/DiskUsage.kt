/*
 * Holds one mount's disk usage and a clamped fill fraction.
 */
package app.garrinor.ui.metrics

import kotlin.ranges.coerceIn

data class DiskUsage(
	val mount: String,
	val usedBytes: Long,
	val totalBytes: Long,
	val percent: Int,
) {
	/**
	 * Uses percent only, so 120 gives 1.0.
	 */
	val fraction: Float get() = (percent / 100f).coerceIn(0f, 1f)
}
