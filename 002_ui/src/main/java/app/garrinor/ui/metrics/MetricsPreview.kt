/*
 * Fixed figures that feed the monitor's previews without a host; the values are consistent with
 * one another.
 */
package app.garrinor.ui.metrics

/**
 * The memory share is 5.3e9 / (8 × 2^30) ≈ 0.62, matching the last history sample. Disk percents
 * are rounded up as df does: 31/50 = 62, and 180e6 of one GiB is 16.8, giving 17.
 */
private const val GIB = 1024L * 1024 * 1024

/** A fixed, busy but healthy host for the screenshot previews of the monitor. */
val PREVIEW_HOST_METRICS: HostMetrics = HostMetrics(
    load1 = 1.42f,
    load5 = 1.18f,
    load15 = 0.96f,
    cpuCount = 4,
    memoryUsedBytes = 5_300_000_000L,
    memoryTotalBytes = 8 * GIB,
    swapUsedBytes = 120_000_000L,
    swapTotalBytes = 2 * GIB,
    disks = listOf(
        DiskUsage("/", 31 * GIB, 50 * GIB, 62),
        DiskUsage("/var/lib/docker", 88 * GIB, 200 * GIB, 44),
        DiskUsage("/boot", 180_000_000L, 1 * GIB, 17),
    ),
    containers = listOf(
        ContainerSample("web", "nginx:1.27", "Up 4 days", 0.8f),
        ContainerSample("api", "registry.local/api:2.3.1", "Up 4 days (healthy)", 12.4f),
        ContainerSample("db", "postgres:16", "Up 4 days", 3.1f),
    ),
    services = listOf(
        ServiceUnit("nginx", ServiceState.Active, "running"),
        ServiceUnit("ssh", ServiceState.Active, "running"),
        ServiceUnit("docker", ServiceState.Active, "running"),
        ServiceUnit("backup", ServiceState.Failed, "failed"),
    ),
)

/** A minute of the preview host, oldest first. */
val PREVIEW_METRICS_HISTORY: MetricsHistory = MetricsHistory(
    load = listOf(0.9f, 0.95f, 1.02f, 1.1f, 1.05f, 0.98f, 1.04f, 1.12f, 1.25f, 1.31f, 1.22f, 1.15f, 1.18f),
    memory = listOf(0.6f, 0.61f, 0.61f, 0.62f, 0.63f, 0.62f, 0.62f, 0.63f, 0.64f, 0.63f, 0.62f, 0.62f, 0.62f),
)
