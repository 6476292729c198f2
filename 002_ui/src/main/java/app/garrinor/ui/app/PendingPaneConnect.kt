package app.garrinor.ui.app

import app.garrinor.shared.host.Host

/**
 * Ожидающее подключение [host] в новый pane вкладки.
 *
 *  - [PendingPaneConnect.tabId]  — id вкладки, которая получит pane.
 *  - [PendingPaneConnect.paneId] — id нового pane.
 */
data class PendingPaneConnect(
    val tabId: String,
    val paneId: String,
    val host: Host,
)
