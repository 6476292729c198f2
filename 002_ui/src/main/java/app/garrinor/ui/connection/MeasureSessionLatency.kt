package app.garrinor.ui.connection

import app.garrinor.shared.ssh.SshConnection

/**
 * Измеряет время кругового обхода для открытого соединения.
 */
internal class MeasureSessionLatency(
    private val opened: SshConnection,
) {
    /**
     * No error handling: exceptions from measureRoundTrip propagate to the caller unchanged.
     */
    suspend operator fun invoke(): Long = opened.measureRoundTrip()
}
