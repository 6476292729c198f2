/*
 * Lists the containers on an SSH host for the form's picker, through a session opened only for
 * that listing. load connects, asks for the containers of the given runtime and namespace, and
 * disconnects before Loaded or Failed is published into state. fail and reset cancel a running
 * load before they replace the state, and close stops the job while leaving the state as it was.
 */
package app.garrinor.ui.connection

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.container.ContainerRuntime
import app.garrinor.shared.container.listContainers
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.SshTarget
import app.garrinor.shared.ssh.SshTransport
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Which containers to list: the [runtime] and, for Kubernetes, the [namespace]. */
data class ContainerSpec(val runtime: ContainerRuntime, val namespace: String? = null)

/** Why the containers could not be listed. */
enum class ContainerBrowseProblem { IncompleteForm, ConnectionFailed }

/** Where a container listing stands. */
sealed interface ContainerBrowseState {
    data object Idle : ContainerBrowseState

    data object Loading : ContainerBrowseState

    data class Loaded(val containers: List<String>) : ContainerBrowseState

    data class Failed(val problem: ContainerBrowseProblem) : ContainerBrowseState
}

/** Lists the containers of an SSH host for the connection form's container picker. */
@Stable
class ContainerBrowseController(
    private val transport: SshTransport,
    private val scope: CoroutineScope,
) {
    var state: ContainerBrowseState by mutableStateOf(ContainerBrowseState.Idle)
        private set

    private var job: Job? = null

    /** Logs in to [target] and lists what [spec]'s runtime runs there. */
    fun load(target: SshTarget, auth: SshAuth, spec: ContainerSpec) {
        job?.cancel()
        state = ContainerBrowseState.Loading
        job = scope.launch {
            state = try {
                // Any exception from connecting or listing reaches the outer catch and becomes
                // ConnectionFailed.
                val connection = transport.connect(target, auth)
                try {
                    ContainerBrowseState.Loaded(connection.listContainers(spec.runtime, spec.namespace))
                } finally {
                    // NonCancellable lets the disconnect run even when the job was cancelled
                    // mid-listing, and runCatching keeps a failing disconnect from turning a good
                    // listing into a failure.
                    withContext(NonCancellable) { runCatching { connection.disconnect() } }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation ends the coroutine instead of being shown as a
                // failed listing.
                throw e
            } catch (_: Exception) {
                ContainerBrowseState.Failed(ContainerBrowseProblem.ConnectionFailed)
            }
        }
    }

    /** Ends in [problem] without connecting, for a form that can't be browsed. */
    fun fail(problem: ContainerBrowseProblem) {
        job?.cancel()
        state = ContainerBrowseState.Failed(problem)
    }

    /** Forgets the listing once what it depended on changes. */
    fun reset() {
        job?.cancel()
        state = ContainerBrowseState.Idle
    }

    /** Drops a listing still running, with any question it put to the user. */
    fun close() {
        job?.cancel()
        job = null
    }
}
