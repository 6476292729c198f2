package app.garrinor.ui.teams

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import app.garrinor.ui.app.LocalSync
import app.garrinor.ui.app.LocalTeams
import app.garrinor.ui.sync.SyncStatus

/**
 * Pulls the teams whenever the sync transport comes `Online`: on first connect and again on
 * every reconnect. While sync is not online, or there is no sync at all, nothing is requested.
 */
@Composable
fun AutoPullTeamsOnOnline() {
  val teams = LocalTeams.current ?: return
  val sync = LocalSync.current
  val online = sync?.status?.collectAsState()?.value is SyncStatus.Online
  // Keyed on online, so the effect restarts on every offline-to-online flip and pulls again on
  // each reconnect. A missing sync counts as offline, so nothing is pulled.
  LaunchedEffect(online) {
    if (online) {
      teams.refresh()
      teams.syncAll()
    }
  }
}
