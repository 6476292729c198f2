package app.garrinor.shared.host

import app.garrinor.shared.ai.AiPolicy
import app.garrinor.shared.container.ContainerRuntime
import app.garrinor.shared.rdp.RdpImageQuality
import app.garrinor.shared.ssh.ConnectionType
import kotlinx.serialization.Serializable

/**
 * A saved connection. For [ConnectionType.SERIAL] the [address] is the device and the [port] its
 * baud rate. [credentialId] is null when the login is asked for each time; [jumpHostId] names
 * the host to reach this one through; [keepAliveSeconds] is 0 for none. [vncQuality] is the image
 * quality of a remote desktop, VNC or RDP; [rdpAudioOutput] plays an RDP host's sound here, on
 * [rdpAudioDeviceId] ("" = the default output).
 */
@Serializable
data class Host(
    val id: String,
    val label: String,
    val address: String,
    val port: Int,
    val username: String,
    val connectionType: ConnectionType,
    val credentialId: String? = null,
    val group: String? = null,
    val tags: List<String> = emptyList(),
    val notes: String = "",
    val jumpHostId: String? = null,
    val keepAliveSeconds: Int = 0,
    val useMosh: Boolean = false,
    val containerRuntime: ContainerRuntime = ContainerRuntime.DOCKER,
    val containerNamespace: String = "",
    val containerName: String = "",
    val domain: String = "",
    val vncResizeToWindow: Boolean = true,
    val aiPolicy: AiPolicy = AiPolicy.Strict,
    val vncQuality: RdpImageQuality = RdpImageQuality.Medium,
    val rdpAudioOutput: Boolean = false,
    val rdpAudioDeviceId: String = "",
    /** Whether a remote desktop session starts with the clipboard shared. */
    val remoteClipboard: Boolean = true,
)

/** A host as a form saves it: [id] is null for a new host. */
data class HostDraft(
    val id: String?,
    val label: String,
    val address: String,
    val port: Int,
    val username: String,
    val connectionType: ConnectionType,
    val credentialId: String? = null,
    val group: String? = null,
    val tags: List<String> = emptyList(),
    val notes: String = "",
    val jumpHostId: String? = null,
    val keepAliveSeconds: Int = 0,
    val useMosh: Boolean = false,
    val containerRuntime: ContainerRuntime = ContainerRuntime.DOCKER,
    val containerNamespace: String = "",
    val containerName: String = "",
    val domain: String = "",
    val vncResizeToWindow: Boolean = true,
    val aiPolicy: AiPolicy = AiPolicy.Strict,
    val vncQuality: RdpImageQuality = RdpImageQuality.Medium,
    val rdpAudioOutput: Boolean = false,
    val rdpAudioDeviceId: String = "",
    /** Whether a remote desktop session starts with the clipboard shared. */
    val remoteClipboard: Boolean = true,
) {
    /** The saved host, under [id] (the draft's own for an edit, a new one otherwise). */
    fun toHost(id: String): Host = Host(
        id, label, address, port, username, connectionType, credentialId, group, tags, notes,
        jumpHostId, keepAliveSeconds, useMosh, containerRuntime, containerNamespace, containerName,
        domain, vncResizeToWindow, aiPolicy, vncQuality, rdpAudioOutput, rdpAudioDeviceId, remoteClipboard,
    )
}
