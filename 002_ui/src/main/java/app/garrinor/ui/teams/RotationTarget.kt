package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient
import app.garrinor.shared.team.TeamScopeRef

/**
 * One rotatable team scope, bound to its [TeamClient] and its [SealingIdentity].
 *
 *  - [serverEpoch] reads the server's current epoch for the scope.
 *  - [recipients] resolves the account ids that receive the fresh key wraps.
 *  - [commit] publishes the new epoch together with its wraps.
 */
internal class RotationTarget(
    val ref: TeamScopeRef,
    val sealing: SealingIdentity,
    val serverEpoch: suspend (SyncSession, TeamClient) -> Long,
    val recipients: suspend (SyncSession, TeamClient) -> List<String>,
    val commit: suspend (
        session: SyncSession,
        client: TeamClient,
        newEpoch: Long,
        wraps: Map<String, ByteArray>,
    ) -> Unit,
)
