package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient
import app.garrinor.shared.team.TeamScopeRef

/** Commits the re-wrapped scope key envelopes at the given epoch. */
internal class RotateScopeKeyRekey(private val ref: TeamScopeRef) {
    suspend operator fun invoke(
        session: SyncSession,
        client: TeamClient,
        epoch: Long,
        envelopes: Map<String, ByteArray>,
    ) {
        // Epoch and envelopes go to rekeyScope unchanged; an empty map is forwarded too, and
        // exceptions propagate.
        client.rekeyScope(session, ref.teamId, ref.scopeId, epoch, envelopes)
    }
}
