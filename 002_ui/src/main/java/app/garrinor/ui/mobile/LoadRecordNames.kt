/*
 * Returns the coordinator's nested map of shared record names for one team, looked up by its id.
 */
package app.garrinor.ui.mobile

import app.garrinor.ui.teams.TeamUi
import app.garrinor.ui.teams.TeamsCoordinator

internal fun loadRecordNames(
    tc: TeamsCoordinator,
    historyTeam: TeamUi,
): Map<String, Map<String, String>> = tc.sharedRecordNames(historyTeam.id)
