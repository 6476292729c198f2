package app.garrinor.ui.share

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.share.ShareFrame
import app.garrinor.shared.sync.SyncHttpException
import app.garrinor.shared.sync.SyncProtocolException
import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient
import app.garrinor.shared.terminal.TerminalState
import app.garrinor.sync.wire.ShareRelayDto
import app.garrinor.ui.sync.SyncCoordinator
import app.garrinor.ui.teams.TeamsCoordinator
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** How long, in milliseconds, to wait for the goodbye when ending a share. */
internal const val GOODBYE_TIMEOUT_MS: Long = 3_000

/**
 * Shares one terminal session at a time live with a team, over [sync]'s server: its output goes,
 * sealed under the team key held by [teams], through the server's relay to every viewer. A viewer
 * types only once the host grants its control request, and never when viewers may only watch.
 * [now] is the clock (milliseconds) for control prompts and the typing hint.
 */
@Stable
class SessionShareController(
    private val sync: SyncCoordinator,
    private val teams: TeamsCoordinator,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val now: () -> Long = System::currentTimeMillis,
) {
    var state: ShareUiState by mutableStateOf(ShareUiState.Off)
        private set

    /** The id of the session being shared; null while none is. */
    var sharedPaneId: String? by mutableStateOf(null)
        private set

    private class Running(val session: SyncSession, val client: TeamClient, val source: ShareSource) {
        val outbox = Channel<ShareFrame>(Channel.UNLIMITED)
        var job: Job? = null
    }

    private val gate = ControlRequestGate(now)

    /** Viewers the host lets type. */
    private val holders = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var running: Running? = null
    @Volatile private var lastTypedAt = 0L

    /** Shares [source] (session [sessionId], named [sessionName]) with team [teamId]. */
    fun share(teamId: String, teamName: String, sessionId: String, sessionName: String, source: ShareSource, viewersWatchOnly: Boolean) {
        if (running != null) return
        val session = sync.session
        val client = sync.client
        val meta = teams.sealForTeam(teamId, sessionName.encodeToByteArray())
        if (session == null || client == null || meta == null) {
            state = ShareUiState.Failed(if (meta == null) ShareFailure.NoTeamKey else ShareFailure.NotConnected)
            return
        }
        val current = Running(session, TeamClient(client), source).also { running = it }
        holders.clear()
        state = ShareUiState.Starting
        sharedPaneId = sessionId
        current.job = scope.launch {
            val failure = try {
                val shareId = current.client.startShare(session, teamId, meta).shareId
                state = ShareUiState.Live(teamId, teamName, shareId, 0, inputAllowed = false, inputLocked = viewersWatchOnly)
                coroutineScope {
                    launch {
                        for (frame in current.outbox) current.client.sendShareFrame(session, teamId, shareId, seal(teamId, frame) ?: continue)
                    }
                    launch { source.output.collect { current.outbox.send(ShareFrame.Output(it)) } }
                    launch { source.sessionState.first { it is TerminalState.Closed }; stop() }
                    current.outbox.send(source.geometry())
                    current.client.shareEvents(session, teamId, shareId).collect { take(current, it) }
                }
                // The server closed the relay without being asked to.
                ShareFailure.Network
            } catch (e: SyncHttpException) {
                if (e.status >= 500) ShareFailure.ServerError else ShareFailure.Rejected
            } catch (e: IOException) {
                ShareFailure.Network
            } catch (e: SyncProtocolException) {
                ShareFailure.ServerError
            }
            if (running === current) {
                running = null
                sharedPaneId = null
                state = ShareUiState.Failed(failure)
            }
        }
    }

    /** Lets every current viewer type, or takes typing back from all of them. */
    fun setInputAllowed(allowed: Boolean) {
        val live = state as? ShareUiState.Live ?: return
        if (live.inputLocked) return
        val affected = if (allowed) live.viewerAccounts else holders.toList()
        if (allowed) holders += affected else holders.clear()
        affected.forEach { send(ShareFrame.Control(it, allowed)) }
        update { it.copy(inputAllowed = allowed) }
    }

    /** Grants or refuses the pending control request. */
    fun answerControlRequest(grant: Boolean) {
        val live = state as? ShareUiState.Live ?: return
        if (!live.controlRequestPending) return
        val asker = live.controlRequestBy
        val granted = grant && asker != null && !live.inputLocked
        if (granted) holders.add(asker.orEmpty()) else gate.refused(asker)
        update { it.copy(controlRequestPending = false, controlRequestBy = null, inputAllowed = it.inputAllowed || granted) }
        send(ShareFrame.Control(asker.orEmpty(), granted))
    }

    /** Ends the share: viewers get the goodbye, then the server drops the share. */
    fun stop() {
        val run = running ?: return
        running = null
        val live = state as? ShareUiState.Live
        run.job?.cancel()
        holders.clear()
        sharedPaneId = null
        state = ShareUiState.Off
        if (live == null) return
        scope.launch {
            withTimeoutOrNull(GOODBYE_TIMEOUT_MS) {
                seal(live.teamId, ShareFrame.Goodbye)?.let { runCatching { run.client.sendShareFrame(run.session, live.teamId, live.shareId, it) } }
            }
            runCatching { run.client.stopShare(run.session, live.teamId, live.shareId) }
        }
    }

    /** Back to [ShareUiState.Off] after a failure was shown. */
    fun clearFailure() {
        if (state is ShareUiState.Failed) state = ShareUiState.Off
    }

    /** Tells viewers the shared terminal's current size. */
    fun announceGeometry() {
        running?.let { send(it.source.geometry()) }
    }

    /** Drops the typing hint once no viewer typed for [tickMs]. */
    fun expireTypingHint(tickMs: Long) {
        if (now() - lastTypedAt >= tickMs) update { it.copy(typingBy = null) }
    }

    /** Takes one relay event: the viewer list, a viewer's typing or control request. */
    private suspend fun take(run: Running, event: ShareRelayDto) {
        event.viewers?.let { viewers ->
            holders.retainAll(viewers.toSet())
            update { it.copy(viewers = viewers.size, viewerAccounts = viewers) }
        }
        val live = state as? ShareUiState.Live ?: return
        val from = event.from
        when (val frame = event.frame?.let { teams.openForTeam(live.teamId, it) }?.let { ShareFrame.decode(it) }) {
            is ShareFrame.Input -> if (from in holders) {
                run.source.toShell(frame.bytes)
                lastTypedAt = now()
                update { it.copy(typingBy = from) }
            }
            ShareFrame.ControlRequest ->
                if (live.inputLocked || live.controlRequestPending || !gate.admit(from)) {
                    send(ShareFrame.Control(from.orEmpty(), false))
                } else {
                    update { it.copy(controlRequestPending = true, controlRequestBy = from) }
                }
            else -> Unit
        }
    }

    private fun send(frame: ShareFrame) {
        running?.outbox?.trySend(frame)
    }

    private fun seal(teamId: String, frame: ShareFrame): String? = teams.sealForTeam(teamId, frame.encode())

    private fun update(change: (ShareUiState.Live) -> ShareUiState.Live) = synchronized(this) {
        (state as? ShareUiState.Live)?.let { state = change(it) }
    }
}
