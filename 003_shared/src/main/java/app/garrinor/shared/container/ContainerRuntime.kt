package app.garrinor.shared.container

import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.ssh.ShellChannel
import app.garrinor.shared.ssh.SshConnection
import java.io.IOException

/** A container runtime on an SSH host, driven through its CLI. [namespace] is used by Kubernetes only. */
enum class ContainerRuntime(private val cli: String) {
    DOCKER("docker"),
    PODMAN("podman"),
    KUBERNETES("kubectl"),
    ;

    /** Lists the running containers (pods for Kubernetes), one name a line. */
    fun listCommand(namespace: String?): String = when (this) {
        KUBERNETES -> "$cli get pods${namespaceFlag(namespace)} -o name"
        else -> "$cli ps --format '{{.Names}}'"
    }

    /** Enters [container] with bash where it has one, else sh; needs a terminal. */
    fun shellCommand(container: String, namespace: String?): String {
        val shell = "sh -c ${quote("command -v bash >/dev/null && exec bash || exec sh")}"
        return when (this) {
            KUBERNETES -> "$cli exec -it${namespaceFlag(namespace)} ${quote(container)} -- $shell"
            else -> "$cli exec -it ${quote(container)} $shell"
        }
    }

    private fun namespaceFlag(namespace: String?) =
        namespace?.takeIf { it.isNotBlank() }?.let { " -n ${quote(it)}" }.orEmpty()
}

/** The containers [runtime] runs on this host. */
suspend fun SshConnection.listContainers(runtime: ContainerRuntime, namespace: String?): List<String> {
    val result = exec(runtime.listCommand(namespace))
    if (result.exitCode != 0) throw IOException(result.stderr.trim().ifEmpty { "exit ${result.exitCode}" })
    return result.stdout.lines().map { it.trim().removePrefix("pod/") }.filter { it.isNotEmpty() }
}

/** A terminal inside [container]. */
suspend fun SshConnection.openContainerShell(
    runtime: ContainerRuntime,
    container: String,
    namespace: String?,
    size: PtySize,
): ShellChannel = openShell(size, runtime.shellCommand(container, namespace))

/** [value] as one single-quoted shell word. */
internal fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
