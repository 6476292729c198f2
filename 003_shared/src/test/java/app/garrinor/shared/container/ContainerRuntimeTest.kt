/*
 * Checks that listing containers runs the runtime's command-line tool over an SSH connection to a
 * test server and turns its output into names. The fake server answers only the Kubernetes pod
 * listing for namespace prod. Any other command fails with a Docker daemon error, and that stderr
 * becomes the IOException message with its trailing newline removed.
 */
package app.garrinor.shared.container

import app.garrinor.shared.ssh.ExecResult
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import java.io.IOException
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ContainerRuntimeTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `containers are listed through the runtime's CLI, its failure is told`() = runBlocking<Unit> {
        val server = TestSshServer(
            exec = { command ->
                when (command) {
                    "kubectl get pods -n 'prod' -o name" -> ExecResult(0, "pod/web-1\npod/db-0\n", "")
                    else -> ExecResult(1, "", "Cannot connect to the Docker daemon\n")
                }
            },
        )
        server.use {
            val connection = TestTransport(dir).transport.connect(server.target(), SshAuth.Password("secret"))
            // Each `pod/` prefix and the trailing newline are dropped, so two output lines give
            // two names in their original order.
            assertEquals(listOf("web-1", "db-0"), connection.listContainers(ContainerRuntime.KUBERNETES, "prod"))
            val failure = assertFailsWith<IOException> { connection.listContainers(ContainerRuntime.DOCKER, null) }
            assertEquals("Cannot connect to the Docker daemon", failure.message)
            connection.disconnect()
        }
    }
}
