/*
 * Picks an RDP file and hands its parsed hosts to state; a null result stops early.
 */
package app.garrinor.ui.terminal

import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.host.pickAndParseRdpFile

internal suspend fun importRdpFile(state: DesktopDesignState) {
    val hosts = pickAndParseRdpFile() ?: return
    state.beginRdpImport(hosts)
}
