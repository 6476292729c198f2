package app.garrinor.ui.desktop

import app.garrinor.shared.host.Host

/**
 * Password-auth request. The variant carries the routing needed to know what to do once
 * the password is supplied.
 */
sealed interface PendingAuth {
    /**
     * Every variant names its host, so the prompt can show it without matching on the variant.
     */
    val host: Host

    /** Interactive connect into a fresh tab. */
    data class NewTab(override val host: Host) : PendingAuth

    /**
     * Reconnect into the pane identified by [paneId]. [tabId] is the owning tab, or `null`
     * when there is none.
     */
    data class Pane(override val host: Host, val tabId: String?, val paneId: String) : PendingAuth

    /** Snippet [line] to run on [host] once a password is supplied. */
    data class Snippet(override val host: Host, val line: String) : PendingAuth
}
