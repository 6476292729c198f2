package app.garrinor.ui.teams

/** Display names of this team's shared records. */
suspend fun recordNamesFor(tc: TeamsCoordinator, historyTeam: TeamUi): Map<String, Map<String, String>> =
    tc.sharedRecordNames(historyTeam.id)
