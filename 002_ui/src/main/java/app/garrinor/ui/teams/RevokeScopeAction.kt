package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient
import app.garrinor.shared.team.TeamScopeRef

/**
 * Revokes an account's grant on a scope.
 *
 * Revoking your own grant drops the local state for the scope. Revoking another account's grant
 * rotates the scope key. Either way the coordinator is refreshed afterwards, and a rotation failure
 * is reported only once that refresh has completed.
 */
internal class RevokeScopeAction(
    private val client: TeamClient,
    private val session: SyncSession,
    private val teamId: String,
    private val scopeId: String,
    private val accountId: String,
    private val coordinator: TeamsCoordinator,
) {
    suspend operator fun invoke() {
        // The revoke call runs first; if it throws, nothing is forgotten, rotated or refreshed.
        client.revokeScope(session, teamId, scopeId, accountId)
        // Stays null when you revoke your own grant, so no error is marked then.
        var rotation: TeamsFailure? = null
        if (accountId == session.accountId) {
            // Your own grant: forget the local state for this scope.
            coordinator.spaces.forgetScope(teamId, scopeId)
        } else {
            // Someone else's grant: rotate the scope key.
            rotation = coordinator.rotateScopeKey(session, client, TeamScopeRef(teamId, scopeId))
        }
        // Runs on both branches, even when rotation failed, so the coordinator shows the revoke
        // before any error is marked.
        coordinator.refreshUnlocked(session, client)
        // Report a rotation failure last, after the refresh.
        rotation?.let { coordinator.markError(it) }
    }
}
