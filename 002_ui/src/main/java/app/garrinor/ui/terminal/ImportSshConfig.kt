/*
 * Picks and parses an SSH config, passing its hosts to state unless the result is null.
 */
package app.garrinor.ui.terminal

import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.host.pickAndParseSshConfig

internal suspend fun importSshConfig(state: DesktopDesignState) {
    val hosts = pickAndParseSshConfig() ?: return
    state.beginSshImport(hosts)
}
