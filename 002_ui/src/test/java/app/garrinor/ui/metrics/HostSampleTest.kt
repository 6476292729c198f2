/*
 * Tests parseHostSample, which turns the sectioned output of METRICS_SCRIPT into a HostSample,
 * together with HostAlertLog and alertAge. Each section opens with an "@@ name" line and closes
 * with "@@ rc N", that part's exit code. A non-zero code marks that part unavailable without
 * failing the whole sample. bareHostOutput builds the common answer used here and by the monitor
 * UI test.
 */
package app.garrinor.ui.metrics

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** [METRICS_SCRIPT]'s answer from a host with [load], no container runtime, no systemd and no readable log. */
internal fun bareHostOutput(load: String = "0.50 0.40 0.30") = """
    @@ load
    $load 1/120 4242
    @@ rc 0
    @@ cpus
    2
    @@ rc 0
    @@ memory
    MemTotal:        2000000 kB
    MemFree:          300000 kB
    MemAvailable:    1000000 kB
    SwapTotal:             0 kB
    SwapFree:              0 kB
    @@ rc 0
    @@ uptime
    7260.31 14000.02
    @@ rc 0
    @@ disks
    Filesystem     1024-blocks    Used Available Capacity Mounted on
    overlay           20000000 5000000  15000000      25% /
    /dev/vda          20000000 5000000  15000000      25% /data
    @@ rc 0
    @@ containers
    @@ rc 1
    @@ stats
    @@ rc 1
    @@ services
    @@ rc 1
    @@ logs
    @@ rc 1
""".trimIndent()

class HostSampleTest {
    @Test
    fun `a full host's answer gives load, memory, real disks, containers with their CPU, services and log lines`() {
        val output = """
            @@ load
            0.52 0.58 0.59 1/467 12345
            @@ rc 0
            @@ cpus
            4
            @@ rc 0
            @@ memory
            MemTotal:        8048564 kB
            MemFree:          512340 kB
            MemAvailable:    2012141 kB
            Cached:          1400000 kB
            SwapTotal:       2097148 kB
            SwapFree:        1048574 kB
            @@ rc 0
            @@ uptime
            384012.55 1502345.10
            @@ rc 0
            @@ disks
            Filesystem     1024-blocks     Used Available Capacity Mounted on
            udev               4003360        0   4003360       0% /dev
            tmpfs               804856     1596    803260       1% /run
            /dev/sda2         51343840 47000000   1721328      97% /
            /dev/sda1           523248     6220    517028       2% /boot/efi
            /dev/loop0           65024    65024         0     100% /snap/core20/1822
            /dev/sdb1        103081248 20000000  77822184      21% /srv/my data
            overlay           51343840 47000000   1721328      97% /var/lib/docker/overlay2/abc/merged
            @@ rc 0
            @@ containers
            web	nginx:1.27	Up 4 days
            api	registry.local/api:2.3.1	Up 2 hours (healthy)
            @@ rc 0
            @@ stats
            web	0.15%
            api	--
            @@ rc 0
            @@ services
            cron.service       loaded active     running Regular background program processing daemon
            backup.service     loaded failed     failed  Nightly backup
            apt-daily.service  loaded activating start   Daily apt download activities
            @@ rc 0
            @@ logs
            Dec 15 07:30:01 web CRON[1234]: (root) CMD (run-parts /etc/cron.hourly)
            Dec 15 07:31:12 web systemd[1]: backup.service: Failed with result 'exit-code'.
            @@ rc 0
        """.trimIndent()
        // Every section here has rc 0, so parsing yields a sample rather than null.
        val sample = parseHostSample(output)!!
        val m = sample.metrics
        assertEquals(listOf(0.52f, 0.58f, 0.59f, 4f), listOf(m.load1, m.load5, m.load15, m.cpuCount.toFloat()))
        // Used memory is MemTotal minus MemAvailable, not MemFree, and kB become bytes by
        // multiplying by 1024: (8048564 - 2012141) × 1024.
        assertEquals((8048564L - 2012141) * 1024 to 8048564L * 1024, m.memoryUsedBytes to m.memoryTotalBytes)
        // Swap used is SwapTotal minus SwapFree, again times 1024.
        assertEquals((2097148L - 1048574) * 1024, m.swapUsedBytes)
        // Only real disks remain: udev, tmpfs, the loop mount and the overlay are dropped, and a
        // mount point containing a space is kept whole.
        assertEquals(
            listOf(DiskUsage("/", 47000000L * 1024, 51343840L * 1024, 97), DiskUsage("/boot/efi", 6220L * 1024, 523248L * 1024, 2), DiskUsage("/srv/my data", 20000000L * 1024, 103081248L * 1024, 21)),
            m.disks,
        )
        // Container fields are tab-separated and matched to stats by name; a stats value of "--"
        // gives a null CPU.
        assertEquals(
            listOf(ContainerSample("web", "nginx:1.27", "Up 4 days", 0.15f), ContainerSample("api", "registry.local/api:2.3.1", "Up 2 hours (healthy)", null)),
            m.containers,
        )
        // The ".service" suffix is stripped, and the third column sets the state: active gives
        // Active, failed gives Failed, and anything else, such as activating, gives Other; the
        // fourth column becomes the sub-state.
        assertEquals(
            listOf(ServiceUnit("cron", ServiceState.Active, "running"), ServiceUnit("backup", ServiceState.Failed, "failed"), ServiceUnit("apt-daily", ServiceState.Other, "start")),
            m.services,
        )
        // Uptime is the first number with its fraction dropped: 384012.55 gives 384012.
        assertEquals(384012L, sample.uptimeSeconds)
        assertEquals(2, sample.logLines.size)
        // With every section answering rc 0, availability is Live.
        assertEquals(MetricsAvailability.Live, sample.availability)
    }

    @Test
    fun `a host without a container runtime, systemd or log has those parts unavailable, and one without proc can't be read`() {
        val bare = parseHostSample(bareHostOutput())!!
        // The sections that answered rc 1 show up as false flags in Sampling, while load, memory
        // and disks are still read.
        assertEquals(MetricsAvailability.Sampling(containers = false, services = false, logs = false), bare.availability)
        assertEquals(listOf("/data"), bare.metrics.disks.map { it.mount })
        // A swap total of 0 gives a swap fraction of 0 instead of a division by zero.
        assertEquals(0f, bare.metrics.swapFraction)
        assertTrue(bare.metrics.containers.isEmpty() && bare.metrics.services.isEmpty() && bare.logLines.isEmpty())

        // A BSD or macOS host: no /proc, so no load or memory.
        assertNull(parseHostSample(bareHostOutput().replace("0.50 0.40 0.30 1/120 4242", "")))
        // Output without any sections also gives null.
        assertNull(parseHostSample("sh: 1: Syntax error"))
    }

    // Every load value is set to load5, memory is a fraction of a 1000-byte total, and there is a
    // single root disk at the given percent.
    private fun metrics(diskPercent: Int, memory: Float, load5: Float = 0.5f) = HostMetrics(
        load1 = load5, load5 = load5, load15 = load5, cpuCount = 2,
        memoryUsedBytes = (memory * 1000).toLong(), memoryTotalBytes = 1000, swapUsedBytes = 0, swapTotalBytes = 0,
        disks = listOf(DiskUsage("/", diskPercent.toLong(), 100, diskPercent)),
    )

    @Test
    fun `alerts rise at their line, hold until a lower one, and log once per change`() {
        val log = HostAlertLog()
        // A root disk at 91% raises DiskFull, logged at time 0.
        log.update(metrics(diskPercent = 91, memory = 0.5f), 0)
        assertEquals(listOf(HostAlert(AlertKind.DiskFull, "/", 0, true)), log.entries)
        // Between the lines the disk stays full; memory crossing its line logs with its value.
        log.update(metrics(diskPercent = 87, memory = 0.95f), 1)
        log.update(metrics(diskPercent = 87, memory = 0.96f), 2)
        // The newest entry comes first, so take(1) is the memory alert from time 1.
        assertEquals(listOf(HostAlert(AlertKind.MemoryHigh, "95%", 1, true)), log.entries.take(1))
        assertEquals(2, log.entries.size)
        // Disk at 84 and memory at 0.5 clear both earlier alerts, and a load of 3.2 raises
        // LoadHigh, all logged at time 3; the cleared memory alert carries its last value, 96%.
        log.update(metrics(diskPercent = 84, memory = 0.5f, load5 = 3.2f), 3)
        assertEquals(
            setOf(HostAlert(AlertKind.DiskFull, "/", 3, false), HostAlert(AlertKind.MemoryHigh, "96%", 3, false), HostAlert(AlertKind.LoadHigh, String.format("%.2f", 3.2f), 3, true)),
            log.entries.take(3).toSet(),
        )

        // Ages from time 0: 59 seconds is Now, 5 minutes is Minutes(5), 3 hours is Hours(3), 30
        // hours is Yesterday and 72 hours is Days(3).
        assertEquals(
            listOf(AlertAge.Now, AlertAge.Minutes(5), AlertAge.Hours(3), AlertAge.Yesterday, AlertAge.Days(3)),
            listOf(59_000L, 300_000L, 3 * 3_600_000L, 30 * 3_600_000L, 72 * 3_600_000L).map { alertAge(0, it) },
        )
    }
}
