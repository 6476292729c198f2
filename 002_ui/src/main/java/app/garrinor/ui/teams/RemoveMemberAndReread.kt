package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient
import app.garrinor.shared.team.TeamScopeRef
import java.util.concurrent.CancellationException

/** Removes a member, then rekeys the team key and every scope key that member held.
 *
 *  A member removing themselves only forgets the team locally; nothing is rekeyed.
 *
 *  The scope rotations go on past a failure, and every failed rotation is recorded as a
 *  failure.  The board is reread unconditionally, and the most serious failure is marked
 *  together with the number of keys the removed member still holds.
 */
internal suspend fun TeamsCoordinator.removeMemberAndReread(
    client: TeamClient,
    session: SyncSession,
    teamId: String,
    accountId: String,
) {
    // The holdings are read before the removal lands.
    val heldScopes = if (accountId == session.accountId) emptyList()
    else scopesHeldBy(session, client, teamId, accountId)

    // If the removal throws, nothing is rotated and the board is not reread.
    client.removeMember(session, teamId, accountId)

    var teamRotation: TeamsFailure? = null
    var scopeRotation: TeamsFailure? = null
    var unrotated = 0
    if (accountId == session.accountId) {
        forgetTeamLocally(teamId)
    } else {
        teamRotation = try {
            rotateTeamKey(session, client, teamId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, rather than being recorded as a
            // rotation failure.
            throw e
        } catch (caught: Exception) {
            caught.toFailure()
        }
        // unrotated counts keys the removed member can still read.
        if (teamRotation.keptByTheMember()) unrotated += 1
        // Only the scopes that member held.
        heldScopes.forEach { scopeId ->
            val failure = try {
                rotateScopeKey(session, client, TeamScopeRef(teamId, scopeId))
            } catch (e: CancellationException) {
                throw e
            } catch (caught: Exception) {
                caught.toFailure()
            }
            if (failure.keptByTheMember()) unrotated += 1
            scopeRotation = scopeRotation.moreSerious(failure)
        }
    }

    // A failed reread is captured, not thrown, so rotation failures are still marked.
    val reread = failureOf { refreshUnlocked(session, client) }

    // Null only when every step succeeded; then nothing is marked.
    teamRotation.moreSerious(scopeRotation).moreSerious(reread)?.let { markError(it, unrotated) }
}
