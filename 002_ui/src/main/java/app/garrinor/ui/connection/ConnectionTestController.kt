/*
 * Runs the form's SSH connection test on a scope the caller supplies and exposes the outcome as
 * Compose state. Every entry point cancels the previous job before it changes status, so at most
 * one test is running. The outcome itself comes from runConnectionTest; this class only starts,
 * replaces and stops it.
 */
package app.garrinor.ui.connection

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.ssh.HostKeyRefusal
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.SshTarget
import app.garrinor.shared.ssh.SshTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Where a connection test stands. */
sealed interface ConnectionTestStatus {
    data object Idle : ConnectionTestStatus

    data object Running : ConnectionTestStatus

    /** The server was reached and logged in to; [rttMs] is its round trip when it could be timed. */
    data class Success(val rttMs: Long?) : ConnectionTestStatus

    data class Failure(val problem: ConnectionTestProblem) : ConnectionTestStatus
}

/** Why a connection test failed. */
sealed interface ConnectionTestProblem {
    data object AuthenticationFailed : ConnectionTestProblem

    /**
     * Carries whether the key had changed or was declined, for hostKeyRefusalLine-style wording.
     */
    data class HostKeyRejected(val refusal: HostKeyRefusal) : ConnectionTestProblem

    data object ConnectionFailed : ConnectionTestProblem

    /** The form lacks what a test needs. */
    data object IncompleteForm : ConnectionTestProblem

    /** The host's jump chain can't be built. */
    data class Jump(val problem: JumpChainProblem) : ConnectionTestProblem
}

/** Runs the connection form's "Test connection": one test at a time, its outcome in [status]. */
@Stable
class ConnectionTestController(
    private val transport: SshTransport,
    private val scope: CoroutineScope,
) {
    /**
     * Observed by Compose; only this controller's methods write it.
     */
    var status: ConnectionTestStatus by mutableStateOf(ConnectionTestStatus.Idle)
        private set

    private var job: Job? = null

    /** Opens, times and closes a session to [target]; a test still running is dropped. */
    fun test(target: SshTarget, auth: SshAuth) {
        // The earlier test is cancelled before status turns Running, so the new one never runs
        // beside it.
        job?.cancel()
        status = ConnectionTestStatus.Running
        // The launched job writes the final status when runConnectionTest returns.
        job = scope.launch { status = runConnectionTest(transport, target, auth) }
    }

    /** Ends in [problem] without testing, for a form that can't be tested. */
    fun fail(problem: ConnectionTestProblem) {
        job?.cancel()
        // Used for forms that can't be tested, such as IncompleteForm, so a failure shows without
        // any network work.
        status = ConnectionTestStatus.Failure(problem)
    }

    /** Forgets the outcome once the form changes; a test still running is dropped. */
    fun reset() {
        job?.cancel()
        status = ConnectionTestStatus.Idle
    }

    /** Drops a test still running, with any question it put to the user. */
    fun close() {
        // Unlike reset, this leaves status as it was; it only stops the job and drops the
        // reference.
        job?.cancel()
        job = null
    }
}
