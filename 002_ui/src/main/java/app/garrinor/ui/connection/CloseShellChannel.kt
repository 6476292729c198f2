/*
 * Wraps a single ShellChannel in a suspend teardown callable.
 */
package app.garrinor.ui.connection

import app.garrinor.shared.ssh.ShellChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Закрывает канал оболочки, игнорируя любые ошибки.
 */
internal class CloseShellChannel(private val channel: ShellChannel) {
    /**
     * Every Throwable from close, cancellation included, is trapped and dropped.
     */
    suspend operator fun invoke(scope: CoroutineScope) { runCatching { channel.close() } }
}
