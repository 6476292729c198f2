package app.garrinor.ui.connection

import app.garrinor.shared.ssh.SshConnection

/**
 * Измеряет время кругового обхода для открытого соединения.
 */
internal class MeasureSessionRoundTrip(private val opened: SshConnection) {
    /**
     * Returns exactly what measureRoundTrip reports; any exception it throws reaches the caller.
     */
    suspend operator fun invoke(): Long = opened.measureRoundTrip()
}
