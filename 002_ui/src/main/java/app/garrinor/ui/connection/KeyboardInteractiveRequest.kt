package app.garrinor.ui.connection

import app.garrinor.shared.ssh.KeyboardInteractiveChallenge

/**
 * A keyboard-interactive challenge the connection layer is waiting on a response to. [id] is the
 * token assigned when this request is queued, so an answer completes only the request it was asked
 * for — see [PromptQueue].
 */
data class KeyboardInteractiveRequest(
    val id: Long,
    val challenge: KeyboardInteractiveChallenge,
)
