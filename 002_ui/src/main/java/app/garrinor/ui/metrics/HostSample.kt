/*
 * Builds the single shell command a poll runs and turns its printed output back into a HostSample.
 * The caller runs METRICS_SCRIPT on the host and passes its stdout to parseHostSample. That
 * function splits the output at the mark lines into named Parts, each carrying its lines and exit
 * status. Load and memory are required; a missing figure yields null. Every other part falls back
 * to empty or zero, and the containers, services and logs parts count as available only when their
 * command exited 0.
 */
package app.garrinor.ui.metrics

/** How many of the newest log lines a poll reads. */
private const val LOG_LINES = 20

/** A part of the script's output starts with this and its name, and ends with it and `rc <status>`. */
private const val MARK = "@@ "

// The parts of one poll, each a read-only command. `rt` is the container runtime found, if any;
// the stats part asks it for CPU use.
private val PARTS = listOf(
    "load" to "cat /proc/loadavg",
    "cpus" to "nproc || grep -c ^processor /proc/cpuinfo",
    "memory" to "cat /proc/meminfo",
    "uptime" to "cat /proc/uptime",
    "disks" to "df -P -k",
    "containers" to "rt=\$(command -v docker || command -v podman) && \"\$rt\" ps --format \"{{.Names}}\\t{{.Image}}\\t{{.Status}}\"",
    "stats" to "[ -n \"\$rt\" ] && \"\$rt\" stats --no-stream --format \"{{.Name}}\\t{{.CPUPerc}}\"",
    "services" to "systemctl list-units --type=service --no-legend --plain --no-pager",
    "logs" to "journalctl -n $LOG_LINES --no-pager -q -o short || tail -n $LOG_LINES /var/log/syslog",
)

/**
 * The one command a poll runs. Each part prints its mark, its output and its exit status, so a part
 * the host can't answer (no container runtime, no systemd) leaves the others standing. It has no
 * single quotes inside, so the login shell, whichever it is, hands it whole to `sh`.
 */
internal val METRICS_SCRIPT: String = PARTS.joinToString("; ") { (name, command) ->
    "echo \"$MARK$name\"; { $command; } 2>/dev/null; echo \"${MARK}rc \$?\""
}.let { "sh -c '$it'" }

/** One poll's answer: the metrics, the host's uptime, its newest log lines and which parts answered. */
data class HostSample(
    val metrics: HostMetrics,
    val uptimeSeconds: Long,
    val logLines: List<String>,
    val availability: MetricsAvailability.Sampling,
)

/**
 * Lines between a part's mark and its rc line collect here. status stays null until an rc line
 * with an integer is read.
 */
private class Part {
    val lines = mutableListOf<String>()
    var status: Int? = null

    /**
     * Only exit status 0 counts. A status of 1, or null because no rc line came, leaves the part
     * unanswered.
     */
    val answered: Boolean get() = status == 0
}

private val SPACES = Regex("\\s+")

// Filesystem, 1024-blocks, used, available, capacity, mount point (which may hold spaces).
private val DF_ROW = Regex("^(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+%|-)\\s+(.+)$")

// Memory-backed and kernel filesystems, which are no disk.
private val PSEUDO_FILESYSTEMS = setOf(
    "tmpfs", "devtmpfs", "udev", "overlay", "shm", "none", "proc", "sysfs", "cgroup", "cgroup2", "efivarfs", "squashfs",
)
/**
 * A mount counts as pseudo when it equals one of these or lies below one, so "/dev" and "/dev/shm"
 * are dropped but "/devdata" is kept.
 */
private val PSEUDO_MOUNTS = listOf("/dev", "/proc", "/sys", "/run")

/**
 * Parses what [METRICS_SCRIPT] printed. Null when the host gave no load or memory figures (it has
 * no `/proc`, so it isn't Linux); a part that failed otherwise is only marked unavailable.
 */
fun parseHostSample(output: String): HostSample? {
    // Parts are keyed by name; a repeated mark replaces the earlier part of that name.
    val parts = HashMap<String, Part>()
    var current: Part? = null
    // Lines before the first mark are dropped, because current is still null.
    for (line in output.lineSequence()) {
        when {
            // The rc test must come first, since an rc line also starts with MARK and would
            // otherwise open a part named "rc …". Skipping 3 + 3 characters turns "@@ rc 0" into
            // "0".
            line.startsWith("${MARK}rc ") -> current?.status = line.substring(MARK.length + 3).trim().toIntOrNull()
            line.startsWith(MARK) -> current = Part().also { parts[line.substring(MARK.length).trim()] = it }
            else -> current?.lines?.add(line)
        }
    }
    // A part that never appeared reads as an empty list.
    fun lines(name: String): List<String> = parts[name]?.lines.orEmpty()

    // "0.52 0.58 0.59 1/389 12345" gives [0.52, 0.58, 0.59]. If any of the first three tokens
    // isn't a float, the whole parse returns null, because return inside the inline map leaves
    // parseHostSample.
    val load = lines("load").firstOrNull()?.trim()?.split(SPACES)?.take(3)?.map { it.toFloatOrNull() ?: return null }
    if (load == null || load.size < 3) return null
    // "MemTotal:  8048576 kB" becomes "MemTotal" to 8048576 × 1024 bytes. A line without a colon
    // has an empty name and is skipped.
    val memory = lines("memory").mapNotNull { line ->
        val name = line.substringBefore(':', "").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        val kb = line.substringAfter(':').trim().split(SPACES).first().toLongOrNull() ?: return@mapNotNull null
        name to kb * 1024
    }.toMap()
    val memoryTotal = memory["MemTotal"] ?: return null
    // Kernels before 3.14 don't tell what's available; free memory and caches come nearest.
    val available = memory["MemAvailable"]
        ?: (memory["MemFree"] ?: 0) + (memory["Buffers"] ?: 0) + (memory["Cached"] ?: 0)
    // Without swap figures, both the swap total and the swap used come out as 0.
    val swapTotal = memory["SwapTotal"] ?: 0
    // The containers command is an && chain, so it exits non-zero when no runtime is found and the
    // part stays unavailable.
    val containers = parts["containers"]?.takeIf { it.answered }
    val services = parts["services"]?.takeIf { it.answered }
    val logs = parts["logs"]?.takeIf { it.answered }
    // cpuCount is at least 1 and falls back to 1 if unreadable. A missing SwapFree counts as all
    // free, so swap used is 0. Container CPU figures are only used when the stats part answered.
    val metrics = HostMetrics(
        load1 = load[0],
        load5 = load[1],
        load15 = load[2],
        cpuCount = lines("cpus").firstOrNull()?.trim()?.toIntOrNull()?.coerceAtLeast(1) ?: 1,
        memoryUsedBytes = (memoryTotal - available).coerceAtLeast(0),
        memoryTotalBytes = memoryTotal,
        swapUsedBytes = (swapTotal - (memory["SwapFree"] ?: swapTotal)).coerceAtLeast(0),
        swapTotalBytes = swapTotal,
        disks = parseDisks(lines("disks")),
        containers = containers?.let { parseContainers(it.lines, parts["stats"]?.takeIf { s -> s.answered }?.lines.orEmpty()) }.orEmpty(),
        services = services?.let { parseServices(it.lines) }.orEmpty(),
    )
    // Uptime "12345.67 4567.89" yields 12345, since the fraction is truncated. Blank log lines are
    // dropped and the newest LOG_LINES kept. The availability flags follow which parts answered.
    return HostSample(
        metrics,
        uptimeSeconds = lines("uptime").firstOrNull()?.trim()?.substringBefore(' ')?.toDoubleOrNull()?.toLong() ?: 0,
        logLines = logs?.lines?.filter { it.isNotBlank() }?.takeLast(LOG_LINES).orEmpty(),
        availability = MetricsAvailability.Sampling(containers != null, services != null, logs != null),
    )
}

/**
 * The df header doesn't match DF_ROW ("1024-blocks" isn't all digits), so it falls out here with
 * any other malformed row.
 */
private fun parseDisks(lines: List<String>): List<DiskUsage> = lines.mapNotNull { line ->
    val (fs, blocks, used, _, capacity, mount) = DF_ROW.find(line.trim())?.destructured ?: return@mapNotNull null
    // df -k reports 1024-byte blocks.
    val total = blocks.toLong() * 1024
    val usedBytes = used.toLong() * 1024
    val pseudo = fs in PSEUDO_FILESYSTEMS || mount.startsWith("/snap/") ||
        PSEUDO_MOUNTS.any { mount == it || mount.startsWith("$it/") }
    // A zero total is skipped, which also guards the division below.
    if (pseudo || total == 0L) return@mapNotNull null
    // df rounds its capacity up; a "-" leaves it to be worked out the same way.
    val percent = capacity.removeSuffix("%").toIntOrNull() ?: ((usedBytes * 100 + total - 1) / total).toInt()
    DiskUsage(mount, usedBytes, total, percent)
}.distinctBy { it.mount }

/**
 * Stats text "12.40%" becomes 12.4 and unparsable text becomes null. Each container looks up its
 * CPU figure by name, and a name missing from stats gets null.
 */
private fun parseContainers(lines: List<String>, stats: List<String>): List<ContainerSample> {
    val cpu = stats.mapNotNull { line ->
        val fields = line.split('\t')
        if (fields.size < 2) null else fields[0] to fields[1].trim().removeSuffix("%").toFloatOrNull()
    }.toMap()
    return lines.mapNotNull { line ->
        val fields = line.split('\t')
        if (fields.size < 3 || fields[0].isBlank()) null else ContainerSample(fields[0], fields[1], fields[2], cpu[fields[0]])
    }
}

/**
 * Plain columns are UNIT LOAD ACTIVE SUB DESCRIPTION. "ssh.service loaded active running …" gives
 * ServiceUnit("ssh", Active, "running"), and lines that aren't .service units are skipped.
 */
private fun parseServices(lines: List<String>): List<ServiceUnit> = lines.mapNotNull { line ->
    // Older systemd marks failed units with a bullet even in plain output.
    val fields = line.trim().split(SPACES).dropWhile { it == "●" || it == "*" || it == "×" }
    if (fields.size < 4 || !fields[0].endsWith(".service")) null
    else ServiceUnit(fields[0].removeSuffix(".service"), ServiceState.of(fields[2]), fields[3])
}
