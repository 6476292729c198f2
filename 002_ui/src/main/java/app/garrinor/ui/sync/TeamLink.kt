package app.garrinor.ui.sync

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient

/**
 * An authenticated team connection.
 *
 * @property session the authenticated sync handle.
 * @property client the team client used over this connection.
 * @property linkKey the team key for this connection.
 */
data class TeamLink(
    val session: SyncSession,
    val client: TeamClient,
    val linkKey: String,
)
