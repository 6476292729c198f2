package app.garrinor.ui.app

/**
 * Ожидающее подтверждения закрытие:
 *  - [Session] — закрыть сессию [Session.id].
 *  - [Pane]    — убрать pane [Pane.paneId] из вкладки [Pane.tabId].
 */
sealed interface PendingClose {
    data class Session(val id: String) : PendingClose
    /**
     * Data-class equality means two pane closes match only when both ids agree.
     */
    data class Pane(val tabId: String, val paneId: String) : PendingClose
}
