/*
 * Takes one terminal pane from a host to a live session and back. connect opens whatever the
 * host's type needs, wraps the channel in a TerminalScreenState, publishes it through uiState,
 * then suspends in a coroutine until the session closes. Every run, from connect or attach, is
 * held in the single job field, and close cancels it; that coroutine's catch or finally blocks
 * then save history and close SFTP, session, channel and connection under NonCancellable. Files
 * open lazily over the same SSH connection and are torn down with it, and reconnect replays the
 * host, auth and jump kept from the last connect.
 */
package app.garrinor.ui.connection

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.container.openContainerShell
import app.garrinor.shared.guard.ProductionGuardPolicy
import app.garrinor.shared.host.Host
import app.garrinor.shared.mosh.Mosh
import app.garrinor.shared.mosh.MoshSetupException
import app.garrinor.shared.serial.SerialOpenException
import app.garrinor.shared.sftp.SftpClient
import app.garrinor.shared.serial.SerialSystem
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.ssh.ShellChannel
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.SshConnection
import app.garrinor.shared.ssh.SshHostKeyRejectedException
import app.garrinor.shared.ssh.SshJump
import app.garrinor.shared.ssh.SshTransport
import app.garrinor.shared.telnet.TelnetTransport
import app.garrinor.shared.terminal.Asciicast
import app.garrinor.shared.terminal.TerminalHistoryStore
import app.garrinor.shared.terminal.TerminalSession
import app.garrinor.shared.terminal.TerminalState
import app.garrinor.ui.files.TransferCoordinator
import app.garrinor.ui.files.transferCoordinator
import app.garrinor.ui.host.isProdHost
import app.garrinor.ui.terminal.CastPlayer
import app.garrinor.ui.terminal.TerminalScreenState
import app.garrinor.ui.terminal.TerminalSessionPrefs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The size a terminal opens with, until its view measures the real one. */
private val INITIAL_PTY = PtySize(80, 24)

/**
 * One pane's connection: it opens a host as its type says (SSH, mosh, telnet, serial, container),
 * shows it as a terminal in [uiState], and closes it again. Every session it opens is owned by one
 * job: closing cancels the job, which withdraws a question still on screen, saves the command
 * history and closes the channel and connection.
 *
 * @param history where run commands are saved per host, none when null
 * @param prefs the terminal settings a new session starts with, the emulator's when null
 */
@Stable
class ConnectionController(
    private val transport: SshTransport,
    private val scope: CoroutineScope,
    private val history: TerminalHistoryStore? = null,
    private val prefs: (() -> TerminalSessionPrefs)? = null,
) {
    // Moves from Form to Connecting, then Connected, then Disconnected or Error; only this class
    // writes it.
    var uiState: ConnectionUiState by mutableStateOf(ConnectionUiState.Form)
        private set

    /** The host connected to, or last tried. */
    var host: Host? by mutableStateOf(null)
        private set

    /** The key of this host's command history. */
    val historyKey: String? get() = host?.id

    /** True while this pane shows a session shared by someone else, watched here. */
    var isWatched by mutableStateOf(false)
        private set

    /** A path the Files view is asked to show, until it takes it. */
    var revealRequest: String? by mutableStateOf(null)
        private set

    // The SSH connection under the shell, null for telnet, serial and attached sessions.
    private var connection: SshConnection? by mutableStateOf(null)

    /** The Files view over this connection's SFTP, once [openFiles] opened it. */
    var files: TransferCoordinator? by mutableStateOf(null)
        private set
    // Kept beside files so release can close the raw client; openFiles is the only place both are
    // set, and release clears them together.
    private var sftp: SftpClient? = null
    // connect and attach both call close first, so a controller has at most one running job.
    private var job: Job? = null
    // Snapshot state, so canReconnect recomposes when a connect stores the login or
    // clearReconnectCredentials drops it.
    private var reconnectWith: Reconnect? by mutableStateOf(null)

    // Outlives close and a failed attempt, so a dropped pane can be reopened until the credentials
    // are cleared.
    private class Reconnect(val host: Host, val auth: SshAuth, val jump: SshJump?)

    /** Whether the session runs over SSH, so that its files can be opened over SFTP. */
    val supportsSftp: Boolean get() = connection != null && uiState is ConnectionUiState.Connected

    /**
     * Runs the host monitor's read-only commands on this session's SSH connection; null when the
     * session isn't over SSH, isn't connected, or is watched (the far end is someone else's).
     */
    internal val metricsExec: OpenMetricsExec?
        get() = connection?.takeIf { !isWatched && uiState is ConnectionUiState.Connected }?.let(::OpenMetricsExec)

    /** Whether [reconnect] has the login to open the host again. */
    val canReconnect: Boolean get() = reconnectWith != null

    /**
     * Opens [host], logging in with [auth] through [jump]; a session already open here is closed
     * first. [onConnected] hears the terminal once it is live.
     */
    fun connect(
        host: Host,
        auth: SshAuth,
        jump: SshJump? = null,
        onConnected: ((TerminalScreenState) -> Unit)? = null,
    ) {
        // cancel does not wait, so the old job's release may still be running while this connect
        // starts.
        close()
        this.host = host
        // Reset because an earlier attach may have set it, and metricsExec refuses a watched pane.
        isWatched = false
        // Stored before the attempt, so a connect that fails can still be retried with reconnect.
        reconnectWith = Reconnect(host, auth, jump)
        uiState = ConnectionUiState.Connecting
        // Nullable and declared outside try, so each catch releases only what was opened before
        // the failure.
        job = scope.launch {
            var ssh: SshConnection? = null
            var channel: ShellChannel? = null
            var session: ShellTerminalSession? = null
            var terminal: TerminalScreenState? = null
            try {
                // Telnet and serial leave ssh null; VNC and RDP reach openChannel and fail there.
                if (host.connectionType == ConnectionType.SSH || host.connectionType == ConnectionType.CONTAINER) {
                    ssh = transport.connect(toTarget(host, jump), auth)
                }
                channel = openChannel(host, ssh)
                session = ShellTerminalSession(channel)
                terminal = TerminalScreenState(
                    session, scope, history, host.id, ProductionGuardPolicy(isProdHost(host)),
                )
                // Prefs are read once here, so later settings changes do not reach this terminal
                // through this path.
                prefs?.invoke()?.let { p ->
                    terminal.applyScrollback(p.effectiveScrollback)
                    terminal.applyCursorStyle(p.cursorStyle.shape, p.cursorStyle.blink)
                    terminal.applyClipboardWriteEnabled(p.allowServerClipboardWrite)
                }
                // Published only once the terminal exists, so supportsSftp and metricsExec stay
                // false while connecting.
                connection = ssh
                uiState = ConnectionUiState.Connected(terminal)
                onConnected?.invoke(terminal)
                // The cast cannot fail, because first returns only an element that matches its
                // predicate.
                val end = session.state.first { it is TerminalState.Closed } as TerminalState.Closed
                val failure = session.failure
                // A mosh setup failure becomes an error screen; otherwise, exit code 0 with no
                // failure gives cleanExit true, while exit code 1 or any failure gives false.
                uiState = if (failure is MoshSetupException) {
                    errorOf(failure)
                } else {
                    ConnectionUiState.Disconnected(terminal, cleanExit = failure == null && end.exitCode == 0)
                }
                release(host, terminal, session, channel, ssh)
            } catch (e: CancellationException) {
                // Cancellation from close still releases, then rethrows so the coroutine ends as
                // cancelled and uiState is left untouched.
                release(host, terminal, session, channel, ssh)
                throw e
            } catch (e: Exception) {
                release(host, terminal, session, channel, ssh)
                // Release runs before the error is shown; a rejected host key, for example,
                // arrives here with ssh still null.
                uiState = errorOf(e)
            }
        }
    }

    // A shell by the host's type; SSH types open theirs on [ssh].
    private suspend fun openChannel(host: Host, ssh: SshConnection?): ShellChannel = when (host.connectionType) {
        // The !! holds because connect opened ssh for SSH and container hosts.
        ConnectionType.SSH ->
            if (host.useMosh) Mosh.open(ssh!!, host.address, INITIAL_PTY) else ssh!!.openShell(INITIAL_PTY)
        ConnectionType.CONTAINER -> ssh!!.openContainerShell(
            host.containerRuntime, host.containerName, host.containerNamespace.ifBlank { null }, INITIAL_PTY,
        )
        ConnectionType.TELNET -> TelnetTransport.open(host.address, host.port, INITIAL_PTY)
        // Serial opens without a PTY size.
        ConnectionType.SERIAL -> SerialSystem.open(host.address, host.port)
        // Thrown inside connect's try, so it surfaces as an Error state.
        ConnectionType.VNC, ConnectionType.RDP ->
            throw IllegalArgumentException("${host.connectionType} is not a terminal connection")
    }

    // Saves the history, then closes the session, its channel and the connection, whatever state
    // the caller is in.
    private suspend fun release(
        host: Host,
        terminal: TerminalScreenState?,
        session: TerminalSession?,
        channel: ShellChannel?,
        ssh: SshConnection?,
    ) = withContext(NonCancellable) {
        // An identity check: an older job releasing after a newer connect must clear only its own
        // connection, never the new one.
        if (connection === ssh) connection = null
        // SFTP is closed before the connection it runs over.
        sftp?.let { CloseSftpQuietly(files, it)(this) }
        sftp = null
        files = null
        // Only commands the terminal recorded are saved, and runCatching swallows a failed save so
        // the channel and connection still close.
        val commands = terminal?.executedCommands.orEmpty()
        if (history != null && commands.isNotEmpty()) {
            runCatching { SaveTerminalHistory(history, host.id, commands, host.label)(this) }
        }
        // The session closes its channel and tells the terminal it is over.
        if (session != null) ReleaseTerminalSession(session)(this) else channel?.let { CloseShellChannel(it)(this) }
        terminal?.dispose()
        // The connection closes last, after everything that runs over it.
        ssh?.let { CloseConnectionQuietly(it)(this) }
    }

    /** Opens the last host again with the login it was opened with; false when that was cleared. */
    fun reconnect(): Boolean {
        // Returns false without touching the pane when the login was cleared.
        val r = reconnectWith ?: return false
        connect(r.host, r.auth, r.jump)
        return true
    }

    /** Forgets the login kept for [reconnect], so nothing secret outlives a vault lock. */
    fun clearReconnectCredentials() {
        reconnectWith = null
    }

    /**
     * Shows [session], whose far end this app does not own: a recording played back, or a shared
     * session [watched] from here. Closing releases it; its end is clean only when [endsCleanly].
     */
    fun attach(session: TerminalSession, watched: Boolean = false, endsCleanly: Boolean = false) {
        close()
        // With host null, historyKey is null and release is never involved, so an attached session
        // saves no history.
        host = null
        isWatched = watched
        // Built without a history store or a production guard, only from the session and scope.
        val terminal = TerminalScreenState(session, scope)
        uiState = ConnectionUiState.Connected(terminal)
        // The finally block covers both the natural end and cancellation by close, and
        // NonCancellable lets the suspending cleanup finish.
        job = scope.launch {
            try {
                session.state.first { it is TerminalState.Closed }
                uiState = ConnectionUiState.Disconnected(terminal, cleanExit = endsCleanly)
            } finally {
                withContext(NonCancellable) {
                    ReleaseTerminalSession(session)(this)
                    terminal.dispose()
                }
            }
        }
    }

    /** Plays [cast] back in this pane. */
    fun play(cast: Asciicast) = attach(CastPlayer(cast, scope).also { it.play() }, endsCleanly = true)

    /** The Files view's coordinator, opening the connection's SFTP on first use; null without one. */
    suspend fun openFiles(): TransferCoordinator? {
        // Returns the existing coordinator, so repeated calls share one SFTP client.
        files?.let { return it }
        // Telnet, serial and attached sessions have no connection, so they get null.
        val ssh = connection ?: return null
        // If opening SFTP throws, nothing is stored and the exception reaches the caller.
        val client = ssh.openSftp()
        sftp = client
        return transferCoordinator(client, host?.label.orEmpty(), scope).also { files = it }
    }

    /** The connection's SFTP client, as [openFiles] opened it. */
    suspend fun openSftp(): SftpClient? = openFiles()?.let { sftp }

    /** Asks the Files view to show [path]. */
    fun requestReveal(path: String) {
        revealRequest = path
    }

    /** The path asked for by [requestReveal], cleared as it is taken. */
    fun takeRevealRequest(): String? = revealRequest.also { revealRequest = null }

    /** Ends whatever runs here; a connect still under way is cancelled and its question withdrawn. */
    fun close() {
        // Only stops the job; the release its coroutine runs finishes on its own.
        job?.cancel()
        job = null
    }

    // Copies the refusal, serial or mosh details a typed failure carries into the error state,
    // with an empty message when the exception has none.
    private fun errorOf(e: Throwable): ConnectionUiState.Error {
        val message = e.message.orEmpty()
        return when (e) {
            is SshHostKeyRejectedException ->
                ConnectionUiState.Error(message, hostKeyRefusal = e.refusal, hostKeyRefusalOnHop = e.onHop)
            is SerialOpenException ->
                ConnectionUiState.Error(message, serialProblem = e.problem, serialDetail = e.detail)
            is MoshSetupException ->
                ConnectionUiState.Error(message, moshReason = e.reason, moshDetail = e.detail)
            else -> ConnectionUiState.Error(message)
        }
    }
}
