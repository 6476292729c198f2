package app.garrinor.ui.connection

import app.garrinor.shared.ssh.ExecResult
import app.garrinor.shared.ssh.SshConnection

/**
 * Выполняет команду сбора метрик через `exec` соединения.
 */
internal class OpenMetricsExec(private val conn: SshConnection) {
    /**
     * The command goes to exec unchanged; failures are not caught here.
     */
    suspend operator fun invoke(cmd: String): ExecResult = conn.exec(cmd)
}
