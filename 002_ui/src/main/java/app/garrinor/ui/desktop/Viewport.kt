package app.garrinor.ui.desktop

import androidx.compose.runtime.Composable

/**
 * Fully qualified calls keep these view packages out of this file's imports.
 */
internal val viewportTunnelsView: @Composable () -> Unit = { app.garrinor.ui.tunnel.TunnelsView() }
internal val viewportKnownHostsView: @Composable () -> Unit = { app.garrinor.ui.known.KnownHostsView() }
internal val viewportTeamsView: @Composable () -> Unit = { app.garrinor.ui.teams.TeamsView() }
