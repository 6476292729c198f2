package app.garrinor.ui.metrics

import java.util.Locale

// Each condition is raised at its first threshold and cleared only below its second, so a value
// hovering at the line doesn't log an alert at every poll.
private const val DISK_RAISE_PERCENT = 90
private const val DISK_CLEAR_PERCENT = 85
private const val MEMORY_RAISE = 0.90f
private const val MEMORY_CLEAR = 0.85f
private const val SWAP_RAISE = 0.50f
private const val SWAP_CLEAR = 0.40f
private const val LOAD_RAISE_PER_CPU = 1.5f
private const val LOAD_CLEAR_PER_CPU = 1.2f

/**
 * The conditions [metrics] is in: a disk 90% full, memory 90% used, half the swap used, a
 * five-minute load of 1.5 per CPU. A condition already [active] holds until its value falls below
 * a lower line (85%, 85%, 40%, 1.2 per CPU). The subject is the disk's mount, else the value.
 */
fun alertConditions(metrics: HostMetrics, active: Set<AlertCondition>): Collection<AlertCondition> {
    val held = active.mapTo(HashSet()) { it.identity }
    val out = mutableListOf<AlertCondition>()
    fun check(condition: AlertCondition, value: Float, raise: Float, clear: Float) {
        if (value >= if (condition.identity in held) clear else raise) out += condition
    }
    for (disk in metrics.disks) {
        check(AlertCondition(AlertKind.DiskFull, disk.mount), disk.percent.toFloat(), DISK_RAISE_PERCENT.toFloat(), DISK_CLEAR_PERCENT.toFloat())
    }
    check(AlertCondition(AlertKind.MemoryHigh, percent(metrics.memoryFraction)), metrics.memoryFraction, MEMORY_RAISE, MEMORY_CLEAR)
    check(AlertCondition(AlertKind.SwapHeavy, percent(metrics.swapFraction)), metrics.swapFraction, SWAP_RAISE, SWAP_CLEAR)
    check(
        AlertCondition(AlertKind.LoadHigh, String.format(Locale.getDefault(), "%.2f", metrics.load5)),
        metrics.loadPerCpu, LOAD_RAISE_PER_CPU, LOAD_CLEAR_PER_CPU,
    )
    return out
}

private fun percent(fraction: Float): String = "${Math.round(fraction * 100)}%"

/** How long ago [atMillis] was at [nowMillis], coarsely; a time ahead of now counts as now. */
fun alertAge(atMillis: Long, nowMillis: Long): AlertAge {
    val minutes = ((nowMillis - atMillis) / 60_000).toInt()
    return when {
        minutes < 1 -> AlertAge.Now
        minutes < 60 -> AlertAge.Minutes(minutes)
        minutes < 24 * 60 -> AlertAge.Hours(minutes / 60)
        minutes < 48 * 60 -> AlertAge.Yesterday
        else -> AlertAge.Days(minutes / (24 * 60))
    }
}
