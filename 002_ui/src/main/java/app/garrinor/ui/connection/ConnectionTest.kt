package app.garrinor.ui.connection

import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.SshAuthenticationException
import app.garrinor.shared.ssh.SshConnectionException
import app.garrinor.shared.ssh.SshHostKeyRejectedException
import app.garrinor.shared.ssh.SshTarget
import app.garrinor.shared.ssh.SshTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Tests a server's connection by opening, measuring and closing a real SSH
 * session through [transport].
 *
 * A healthy session becomes [ConnectionTestStatus.Success] with its measured
 * round trip. Transport errors are never rethrown but translated into a
 * [ConnectionTestStatus.Failure].
 *
 * Cancellation always propagates, and the session is torn down even while
 * cancelled.
 */
internal suspend fun runConnectionTest(
    transport: SshTransport,
    target: SshTarget,
    auth: SshAuth,
): ConnectionTestStatus =
    try {
        // Connecting stays outside the inner try, so a failed connect leaves no session to
        // disconnect and goes straight to the outer handlers.
        val connection = transport.connect(target, auth)
        try {
            val rttMs = try {
                connection.measureRoundTrip()
            } catch (cancellation: CancellationException) {
                // CancellationException is an Exception, so it has to be rethrown here before the
                // catch-all below would turn it into a null round trip.
                throw cancellation
            } catch (_: Exception) {
                // The session was established; only the measurement failed.
                // That is still a reachable, authenticated server.
                null
            }
            ConnectionTestStatus.Success(rttMs)
        } finally {
            // Without NonCancellable, a suspending disconnect in a cancelled coroutine would throw
            // at once and leave the session open.
            withContext(NonCancellable) {
                try {
                    connection.disconnect()
                } catch (_: Exception) {
                    // Best-effort teardown; a disconnect failure must not mask the test outcome.
                }
            }
        }
    } catch (_: SshAuthenticationException) {
        ConnectionTestStatus.Failure(ConnectionTestProblem.AuthenticationFailed)
    } catch (refusal: SshHostKeyRejectedException) {
        ConnectionTestStatus.Failure(
            ConnectionTestProblem.HostKeyRejected(refusal.refusal),
        )
    } catch (_: SshConnectionException) {
        ConnectionTestStatus.Failure(ConnectionTestProblem.ConnectionFailed)
    } catch (cancellation: CancellationException) {
        // This must stay ahead of the generic Exception handler, or cancellation would be reported
        // as ConnectionFailed.
        throw cancellation
    } catch (_: Exception) {
        // Unknown failure is reported as a generic connection failure.
        ConnectionTestStatus.Failure(ConnectionTestProblem.ConnectionFailed)
    }
