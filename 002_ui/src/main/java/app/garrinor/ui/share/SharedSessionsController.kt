package app.garrinor.ui.share

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.share.SharedSessionViewer
import app.garrinor.shared.sync.SyncSignal
import app.garrinor.shared.team.TeamClient
import app.garrinor.shared.team.TeamMemberStatus
import app.garrinor.shared.terminal.TerminalState
import app.garrinor.ui.session.Session
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.sync.SyncCoordinator
import app.garrinor.ui.teams.TeamsCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The live shares of other members in this account's teams, refreshed on the server's share
 * signals. Watching one opens it read-only in a new tab of [sessions]; it types there only once
 * its host grants control.
 */
@Stable
class SharedSessionsController(
    private val sync: SyncCoordinator,
    private val teams: TeamsCoordinator,
    private val sessions: SessionsController,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    var shares: List<SharedSessionUi> by mutableStateOf(emptyList())
        private set

    private val viewers = mutableStateMapOf<String, SharedSessionViewer>()

    /** The viewers of the shares watched here, by the id of the tab each shows in. */
    val watching: Map<String, SharedSessionViewer> get() = viewers

    init {
        // Chained behind the teams coordinator's handler, which takes the other signals.
        val previous = sync.onTeamSignal
        sync.onTeamSignal = { signal ->
            previous?.invoke(signal)
            if (signal is SyncSignal.Shares) scope.launch { refresh() }
        }
    }

    /** Reads the shares of every team whose key this device holds; a team that fails is left out. */
    suspend fun refresh() {
        val session = sync.session ?: return
        val client = TeamClient(sync.client ?: return)
        shares = teams.teams.value.filter { it.status == TeamMemberStatus.ACTIVE && it.hasKey }.flatMap { team ->
            runCatching { client.shares(session, team.id) }.getOrDefault(emptyList())
                .filter { it.hostAccountId != session.accountId }
                .map {
                    val label = teams.openForTeam(team.id, it.meta)?.decodeToString() ?: it.shareId
                    SharedSessionUi(team.id, team.name, it.shareId, it.hostAccountId, label, it.startedAt, it.viewers)
                }
        }
    }

    /** Opens [share] read-only in a new tab; null without sync. */
    fun watch(share: SharedSessionUi): Session? {
        val session = sync.session ?: return null
        val client = TeamClient(sync.client ?: return null)
        val viewer = SharedSessionViewer(
            session.accountId,
            client.shareEvents(session, share.teamId, share.shareId),
            { frame -> teams.sealForTeam(share.teamId, frame.encode())?.let { client.sendShareFrame(session, share.teamId, share.shareId, it) } },
            { teams.openForTeam(share.teamId, it) },
            scope,
        )
        val tab = sessions.openWatched(share.label, share.hostAccountId, viewer)
        viewers[tab.id] = viewer
        scope.launch {
            viewer.state.first { it is TerminalState.Closed }
            viewers.remove(tab.id)
        }
        return tab
    }
}
