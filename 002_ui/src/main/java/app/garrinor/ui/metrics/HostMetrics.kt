package app.garrinor.ui.metrics

import androidx.compose.runtime.Immutable

/**
 * One sample of a host: its load averages over 1, 5 and 15 minutes and its [cpuCount], memory and
 * swap in bytes, its disks, and the containers and services it runs (empty where the host has no
 * runtime or no systemd; [MetricsAvailability] tells the two apart).
 */
@Immutable
data class HostMetrics(
    val load1: Float,
    val load5: Float,
    val load15: Float,
    val cpuCount: Int,
    val memoryUsedBytes: Long,
    val memoryTotalBytes: Long,
    val swapUsedBytes: Long,
    val swapTotalBytes: Long,
    val disks: List<DiskUsage>,
    val containers: List<ContainerSample> = emptyList(),
    val services: List<ServiceUnit> = emptyList(),
) {
    /** The share of memory in use, 0..1. */
    val memoryFraction: Float get() = share(memoryUsedBytes, memoryTotalBytes)

    /** The share of swap in use, 0..1; 0 without swap. */
    val swapFraction: Float get() = share(swapUsedBytes, swapTotalBytes)

    /** The five-minute load per CPU: 1 means every CPU is busy. */
    val loadPerCpu: Float get() = load5 / cpuCount.coerceAtLeast(1)
}

private fun share(used: Long, total: Long): Float =
    if (total <= 0) 0f else (used.toFloat() / total).coerceIn(0f, 1f)
