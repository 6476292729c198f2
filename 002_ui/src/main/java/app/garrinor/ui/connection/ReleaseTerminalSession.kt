/*
 * Wraps a single TerminalSession in a suspend teardown callable.
 */
package app.garrinor.ui.connection

import app.garrinor.shared.terminal.TerminalSession
import kotlinx.coroutines.CoroutineScope

/**
 * Закрывает терминальную сессию, игнорируя любые ошибки.
 */
internal class ReleaseTerminalSession(private val session: TerminalSession) {
    /**
     * The Result is discarded, so close failures, even cancellation, never reach the caller.
     */
    suspend operator fun invoke(scope: CoroutineScope) { runCatching { session.close() } }
}
