/*
 * Wraps a single SshConnection in a suspend teardown callable.
 */
package app.garrinor.ui.connection

import app.garrinor.shared.ssh.SshConnection
import kotlinx.coroutines.CoroutineScope

/**
 * Отключает соединение, игнорируя любые ошибки.
 */
internal class CloseConnectionQuietly(private val conn: SshConnection) {
    /**
     * runCatching traps every Throwable, cancellation included, and the Result is discarded.
     */
    suspend operator fun invoke(scope: CoroutineScope) { runCatching { conn.disconnect() } }
}
