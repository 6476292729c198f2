/*
 * Keeps the saved tunnels from the vault and runs them as SSH port forwards. It publishes the
 * tunnel list, each tunnel's status, its throughput and the service scans as Compose state for the
 * UI. Starting a tunnel resolves its host and credential, awaits a shared per-host session from
 * linkFor, opens the forward and records it in running. Stopping removes the forward and calls
 * releaseLink, which disconnects the session once no tunnel of that host runs or starts. One
 * sampler coroutine turns byte counters into per-second rates. links, running, starts and sampler
 * are shared across coroutines and only touched under lock.
 */
package app.garrinor.ui.tunnel

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.PortForward
import app.garrinor.shared.ssh.SshConnection
import app.garrinor.shared.ssh.SshTransport
import app.garrinor.shared.tunnel.Tunnel
import app.garrinor.shared.vault.Credential
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.listAs
import app.garrinor.shared.vault.putAs
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Where a tunnel stands. */
sealed interface TunnelStatus {
    data object Stopped : TunnelStatus

    data object Starting : TunnelStatus

    /** Listening on [boundPort] (the port picked, when the tunnel asked for port 0). */
    data class Running(val boundPort: Int) : TunnelStatus

    /** It could not start or its connection failed: [reason] when the host can't be used, else [message]. */
    data class Failed(val message: String = "", val reason: TunnelUnavailable? = null) : TunnelStatus
}

/**
 * The saved tunnels (kept in the vault) and the running ones. A tunnel runs over an SSH session to
 * its host, opened with the host's saved credential through its jump chain; tunnels of one host
 * share one session, closed when the last of them stops. While any run, their throughput is
 * sampled every second.
 */
@Stable
class TunnelManager(
    private val vault: Vault,
    private val transport: SshTransport,
    private val scope: CoroutineScope,
    private val findHost: (String) -> Host?,
    private val findCredential: (String) -> Credential?,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    /** Sorted by label; empty while the vault is locked. */
    var tunnels: List<Tunnel> by mutableStateOf(emptyList())
        private set

    // Only tunnels that were ever started have an entry; statusOf reads a missing entry as
    // Stopped.
    var status: Map<String, TunnelStatus> by mutableStateOf(emptyMap())
        private set

    /** Bytes per second up and down of each running tunnel, over the last sample. */
    var throughput: Map<String, ThroughputSample> by mutableStateOf(emptyMap())
        private set

    /** The last service scan of each host. */
    var scans: Map<String, ServiceScanState> by mutableStateOf(emptyMap())
        private set

    // up and down hold the byte counters seen at the last sample, so the next sample can take the
    // difference.
    private class Running(val hostId: String, val forward: PortForward, var up: Long = 0, var down: Long = 0)

    private val lock = Any()
    // Holds one pending or open session per host id. It is stored as a Deferred, so concurrent
    // starts for the same host await a single connect.
    private val links = HashMap<String, Deferred<SshConnection>>()
    private val running = HashMap<String, Running>()
    // Start jobs still in flight, keyed by tunnel id. start refuses an id found here or in
    // running.
    private val starts = HashMap<String, Job>()
    private var sampler: Job? = null

    init {
        // Reads the list at once, so a manager built on an unlocked vault has its tunnels before
        // the first composition.
        reload()
    }

    /** Re-reads the tunnels from the vault; a locked vault gives none. */
    fun reload() {
        // Sorting on the lowercased label keeps case out of the order, so "api" comes before
        // "Backup".
        tunnels = if (vault.isUnlocked()) vault.listAs<Tunnel>(Tunnel.KIND).sortedBy { it.label.lowercase() } else emptyList()
    }

    fun statusOf(id: String): TunnelStatus = status[id] ?: TunnelStatus.Stopped

    /** Stores [draft]; a running tunnel is restarted with what it now says. */
    fun save(draft: TunnelDraft): Tunnel {
        val tunnel = Tunnel(
            draft.id ?: newId(), draft.label, draft.hostId, draft.direction, draft.bindHost, draft.bindPort,
            draft.destHost, draft.destPort, draft.autostart,
        )
        // Checked before writing. Starting and Failed also count as not stopped, so those tunnels
        // get restarted with the new settings.
        val wasRunning = statusOf(tunnel.id) != TunnelStatus.Stopped
        vault.putAs(Tunnel.KIND, tunnel.id, tunnel)
        reload()
        if (wasRunning) {
            // Stop, then start, so the new forward uses the saved fields. start reads the tunnel
            // from the list that was just reloaded.
            stop(tunnel.id)
            start(tunnel.id)
        }
        return tunnel
    }

    fun delete(id: String) {
        // Stopping comes first while the tunnel is still in the list, because stop looks up the
        // tunnel's host there to release the session.
        stop(id)
        vault.delete(Tunnel.KIND, id)
        reload()
    }

    fun setAutostart(id: String, on: Boolean) {
        // An unknown id writes nothing, but the reload still runs.
        tunnels.firstOrNull { it.id == id }?.let { vault.putAs(Tunnel.KIND, id, it.copy(autostart = on)) }
        reload()
    }

    /** Starts the tunnels marked to start on their own, when the vault opens. */
    fun startAutostart() {
        // Only Stopped tunnels are started; ones that are running, starting or failed are left as
        // they are.
        tunnels.filter { it.autostart && statusOf(it.id) == TunnelStatus.Stopped }.forEach { start(it.id) }
    }

    fun start(id: String) {
        // Only tunnels in the loaded list can start; an unknown id does nothing.
        val tunnel = tunnels.firstOrNull { it.id == id } ?: return
        synchronized(lock) {
            // The check and the registration happen under one lock, so two quick starts of the
            // same id launch only one job.
            if (id in running || id in starts) return
            setStatus(id, TunnelStatus.Starting)
            starts[id] = scope.launch {
                val outcome = try {
                    when (val ready = resolveTunnelHost(tunnel.hostId, findHost, findCredential)) {
                        is TunnelResolution.Unavailable -> TunnelStatus.Failed(reason = ready.reason)
                        is TunnelResolution.Ready -> {
                            // Tunnels of one host await the same session. A failed connect throws
                            // here and ends up as Failed.
                            val connection = linkFor(tunnel.hostId, ready).await()
                            val forward = connection.forward(tunnel.direction, tunnel.bindHost, tunnel.bindPort, tunnel.destHost, tunnel.destPort)
                            // Recorded before the sampler starts, so the sampler's first sample
                            // already covers this forward.
                            synchronized(lock) { running[id] = Running(tunnel.hostId, forward) }
                            startSampler()
                            TunnelStatus.Running(forward.boundPort)
                        }
                    }
                } catch (e: CancellationException) {
                    // A cancellation from stop or closeAll is rethrown, so no status is written
                    // here; the caller that cancelled sets the status itself.
                    throw e
                } catch (e: Exception) {
                    TunnelStatus.Failed(e.message.orEmpty())
                }
                // Removed before releaseLink, so this start no longer counts its host as busy.
                synchronized(lock) { starts.remove(id) }
                // A failed session is dropped, so the next start opens a new one.
                if (outcome !is TunnelStatus.Running) releaseLink(tunnel.hostId)
                setStatus(id, outcome)
            }
        }
    }

    fun stop(id: String) {
        val hostId = tunnels.firstOrNull { it.id == id }?.hostId
        val stopped = synchronized(lock) {
            // A start still in flight is cancelled, so its job writes no status afterwards.
            starts.remove(id)?.cancel()
            running.remove(id)
        }
        // Errors while closing are ignored, and the tunnel still ends as Stopped.
        stopped?.let { runCatching { it.forward.close() } }
        (stopped?.hostId ?: hostId)?.let(::releaseLink)
        setStatus(id, TunnelStatus.Stopped)
        // The tunnel's rate leaves the throughput map at once instead of waiting for the next
        // sample.
        throughput = throughput - id
    }

    /** Lists what listens on [hostId]'s server, over a session of its own. */
    fun scanServices(hostId: String) {
        // Scanning shows right away, before the background work begins.
        scans = scans + (hostId to ServiceScanState.Scanning)
        scope.launch {
            val state = when (val ready = resolveTunnelHost(hostId, findHost, findCredential)) {
                is TunnelResolution.Unavailable -> ServiceScanState.Failed(reason = ready.reason)
                is TunnelResolution.Ready -> try {
                    // The scan opens its own session, not one from links, so it never holds a
                    // tunnel session open and never closes one.
                    val connection = transport.connect(ready.target, ready.auth)
                    try {
                        val result = connection.exec(SCAN_COMMAND)
                        // A nonzero exit with no output counts as Unsupported. Output that comes
                        // with a nonzero exit is still parsed.
                        if (result.exitCode != 0 && result.stdout.isBlank()) ServiceScanState.Unsupported
                        else ServiceScanState.Ready(parseListeningServices(result.stdout))
                    } finally {
                        // The disconnect runs even when the scan is cancelled, so the session is
                        // not left open.
                        withContext(NonCancellable) { runCatching { connection.disconnect() } }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ServiceScanState.Failed(e.message.orEmpty())
                }
            }
            scans = scans + (hostId to state)
        }
    }

    /** Stops every tunnel and closes their sessions, and forgets the list: the vault is locking. */
    fun closeAll() {
        // Everything is taken out under the lock and closed after the lock is released, so slow
        // closes don't hold the lock.
        val (forwards, sessions) = synchronized(lock) {
            starts.values.forEach { it.cancel() }
            starts.clear()
            sampler?.cancel()
            sampler = null
            val f = running.values.toList()
            val s = links.values.toList()
            running.clear()
            links.clear()
            f to s
        }
        forwards.forEach { runCatching { it.forward.close() } }
        // Sessions still connecting are awaited and then disconnected. Each runs in its own
        // NonCancellable job, which cancelling scope doesn't reach.
        sessions.forEach { link ->
            scope.launch(NonCancellable) { runCatching { link.await().disconnect() } }
        }
        status = emptyMap()
        throughput = emptyMap()
        scans = emptyMap()
        tunnels = emptyList()
    }

    /** The session to [hostId], opened once for all its tunnels. */
    private fun linkFor(hostId: String, ready: TunnelResolution.Ready): Deferred<SshConnection> = synchronized(lock) {
        // getOrPut runs under the lock, so the first caller for a host starts the connect and
        // later callers get the same Deferred.
        links.getOrPut(hostId) { scope.async { transport.connect(ready.target, ready.auth) } }
    }

    /** Closes [hostId]'s session once no tunnel runs or starts over it. */
    private fun releaseLink(hostId: String) {
        // A host is busy while any of its tunnels runs or while any start for it is in flight. The
        // host of a pending start is found through the tunnel list.
        val idle = synchronized(lock) {
            val busy = running.values.any { it.hostId == hostId } ||
                starts.keys.any { id -> tunnels.firstOrNull { it.id == id }?.hostId == hostId }
            // The link is removed only when the host is idle, so the next start connects anew.
            if (busy) null else links.remove(hostId)
        }
        idle?.let { link -> scope.launch(NonCancellable) { runCatching { link.await().disconnect() } } }
    }

    private fun setStatus(id: String, value: TunnelStatus) {
        // The whole map is replaced so the state change is seen and the UI recomposes.
        status = status + (id to value)
    }

    private fun startSampler() = synchronized(lock) {
        // Only one sampler runs at a time; another call while it is active adds nothing.
        if (sampler?.isActive == true) return@synchronized
        sampler = scope.launch {
            while (isActive) {
                delay(SAMPLE_MILLIS)
                val samples = synchronized(lock) {
                    running.mapValues { (_, r) ->
                        val up = r.forward.bytesUp
                        val down = r.forward.bytesDown
                        // The bytes moved since the last sample are scaled to one second. For
                        // example, up going from 3000 to 5000 over 1000 ms gives (2000 × 1000) /
                        // 1000 = 2000 bytes per second.
                        ThroughputSample((up - r.up) * 1_000 / SAMPLE_MILLIS, (down - r.down) * 1_000 / SAMPLE_MILLIS).also {
                            r.up = up
                            r.down = down
                        }
                    }
                }
                // The map holds only running tunnels, so a tunnel that stopped drops out at the
                // next sample.
                throughput = samples
            }
        }
    }

    private companion object {
        const val SAMPLE_MILLIS = 1_000L

        /** Listening TCP sockets with their processes, without a header. */
        const val SCAN_COMMAND = "ss -ltnpH"
    }
}

/**
 * The services `ss -ltnp` lists: its local address column (`127.0.0.1:5432`, `[::]:22`, `*:80`)
 * and, when it could see it, the process name in its `users:(("name",…))` column.
 */
internal fun parseListeningServices(output: String): List<ListeningService> =
    output.lineSequence().mapNotNull { line ->
        val fields = line.trim().split(Regex("\\s+"))
        // With -H there is no header line, so each line is one socket: state, two queue sizes,
        // local address, peer address, then the process column. Lines that aren't LISTEN, or have
        // too few fields, are skipped.
        if (fields.size < 5 || fields[0] != "LISTEN") return@mapNotNull null
        val local = fields[3]
        // The port is taken from after the last colon, which also works for IPv6 addresses:
        // "[::]:22" gives 22, and a non-numeric port drops the line.
        val port = local.substringAfterLast(':').toIntOrNull() ?: return@mapNotNull null
        // Brackets and any zone suffix are removed. "[::]:22" gives "::", "[fe80::1%eth0]:80"
        // gives "fe80::1", and "*:80" keeps "*".
        val bind = local.substringBeforeLast(':').removeSurrounding("[", "]").substringBefore('%')
        // Only the first process name is taken: users:(("sshd",pid=1,fd=3)) gives sshd. Without
        // that column the name stays null.
        val process = Regex("""users:\(\("([^"]+)"""").find(line)?.groupValues?.get(1)
        ListeningService(port, bind, process)
    }.distinctBy { it.port to it.bindAddress }.sortedBy { it.port }.toList()
