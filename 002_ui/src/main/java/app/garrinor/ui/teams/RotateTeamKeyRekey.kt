package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient

/** Commits the re-wrapped team key envelopes at the given epoch. */
internal class RotateTeamKeyRekey(private val teamId: String) {
    suspend operator fun invoke(
        session: SyncSession,
        client: TeamClient,
        epoch: Long,
        envelopes: Map<String, ByteArray>,
    ) {
        // Epoch and envelopes are forwarded unchanged; any exception from rekey reaches the
        // caller.
        client.rekey(session, teamId, epoch, envelopes)
    }
}
