/*
 * Holds the new-connection form as Compose state while it is open. A form is built through the
 * companion: empty for a section, filled from a saved host, or as a copy of one. The
 * `connectionType` setter keeps the port in step with the type, and `canSave` decides whether the
 * form can be saved. To save, call `resolveCredentialId` first, because the id it returns is what
 * `toDraft` stores on the `HostDraft`.
 */
package app.garrinor.ui.host

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.ai.AiPolicy
import app.garrinor.shared.container.ContainerRuntime
import app.garrinor.shared.host.Host
import app.garrinor.shared.host.HostDraft
import app.garrinor.shared.rdp.RdpImageQuality
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.ssh.hasJumpHostPicker
import app.garrinor.ui.connection.ContainerSpec
import app.garrinor.ui.connection.defaultPort
import app.garrinor.ui.identity.CredentialDraft
import app.garrinor.ui.identity.CredentialKind

/**
 * How the form's host logs in: a password or key typed here (saved as a new credential), a saved
 * credential, a password asked at each connect, or the server's own questions.
 */
enum class AuthMode { NEW_PASSWORD, NEW_KEY, EXISTING, ASK, INTERACTIVE }

/**
 * What the new-connection form holds while it is open. Every field is Compose state, so the form
 * redraws as it is typed into.
 */
@Stable
class NewConnectionFormState private constructor(type: ConnectionType?) {
    var name by mutableStateOf("")

    /** Null when the section offers no type to pick. A new type swaps a default port for its own. */
    var connectionType: ConnectionType?
        get() = typeState
        set(value) {
            // Runs before `typeState` changes, so `isDefaultPort` compares against the old type. A
            // port that is blank or still the old type's default becomes the new type's default,
            // or blank if the new type has none; a custom port such as "2222" is kept.
            if (port.isBlank() || isDefaultPort()) port = value?.let(::defaultPort)?.toString().orEmpty()
            typeState = value
        }
    /**
     * Backing state for `connectionType`. Changing it directly would skip the port update.
     */
    private var typeState by mutableStateOf(type)

    /** The network address, or the device for a serial host. */
    var address by mutableStateOf("")

    /** The port as typed, or the baud rate for a serial host. */
    var port by mutableStateOf(type?.let(::defaultPort)?.toString().orEmpty())
    var username by mutableStateOf("")
    var domain by mutableStateOf("")

    var authMode by mutableStateOf(AuthMode.NEW_PASSWORD)
    var existingCredentialId: String? by mutableStateOf(null)
    var password by mutableStateOf("")
    var privateKeyPem by mutableStateOf("")
    var passphrase by mutableStateOf("")

    /** The public half of a key generated in the form, shown to be installed on the server. */
    var generatedPublicKey by mutableStateOf("")

    var jumpHostId: String? by mutableStateOf(null)
    var keepAliveSeconds by mutableStateOf(0)
    var useMosh by mutableStateOf(false)

    /** Whether the form shows how to install mosh on the server; not saved. */
    var moshInstallHint by mutableStateOf(false)

    var containerRuntime by mutableStateOf(ContainerRuntime.DOCKER)
    var containerNamespace by mutableStateOf("")
    var containerName by mutableStateOf("")

    var group: String? by mutableStateOf(null)
    var tags: List<String> by mutableStateOf(emptyList())
    var notes by mutableStateOf("")
    var aiPolicy by mutableStateOf(AiPolicy.Strict)

    // Remote desktops: the size follows the window, the image quality, clipboard and sound.
    var vncResizeToWindow by mutableStateOf(true)
    var rdpQuality by mutableStateOf(RdpImageQuality.Medium)
    var remoteClipboard by mutableStateOf(true)
    var rdpAudioOutput by mutableStateOf(false)
    var rdpAudioDeviceId by mutableStateOf("")

    /** The port as a number, or null when it can't be one (a baud rate has no upper bound). */
    val portOrNull: Int?
        get() = port.trim().toIntOrNull()?.takeIf {
            // A serial port field holds a baud rate, so any positive number is accepted; other
            // types need 1 to 65535. For example, "0" gives null, and "115200" is valid only for
            // SERIAL.
            if (connectionType == ConnectionType.SERIAL) it > 0 else it in 1..65_535
        }

    /** Whether the port is the chosen type's usual one. */
    fun isDefaultPort(): Boolean = connectionType?.let(::defaultPort)?.toString() == port.trim()

    /**
     * A type is picked, the address and port are usable, an SSH login names its user and a saved
     * credential is chosen when that is the way to log in.
     */
    val canSave: Boolean
        get() = connectionType != null &&
            address.isNotBlank() &&
            portOrNull != null &&
            (!connectionType.hasJumpHostPicker || username.isNotBlank()) &&
            (authMode != AuthMode.EXISTING || existingCredentialId != null)

    /** Adds each comma-separated tag of [raw], trimmed and without a leading `#`, once. */
    fun addTag(raw: String) {
        // Splits on commas, trims, strips one leading `#` and drops empty pieces. For example, "
        // #db, eu,,#db" adds "db" and "eu".
        val added = raw.split(',').map { it.trim().removePrefix("#").trim() }.filter { it.isNotEmpty() }
        // `distinct` keeps the first occurrence, so existing tags keep their order and repeats are
        // dropped.
        tags = (tags + added).distinct()
    }

    fun removeTag(tag: String) {
        tags = tags - tag
    }

    /** Which containers the Browse button lists. */
    fun containerSpec(): ContainerSpec =
        ContainerSpec(containerRuntime, containerNamespace.trim().ifEmpty { null })

    /**
     * The credential the saved host logs in with: a password or key typed here is saved through
     * [save] as a new credential; a saved one is used as picked; asking or the server's questions
     * save none.
     */
    fun resolveCredentialId(save: (CredentialDraft) -> String?): String? {
        // The new credential is named like the host: the name, or the address when the name is
        // blank.
        val label = name.trim().ifEmpty { address.trim() }
        return when (authMode) {
            // An empty password saves nothing and gives null. `save` may also return null.
            AuthMode.NEW_PASSWORD -> password.takeIf { it.isNotEmpty() }?.let {
                save(CredentialDraft(label = label, kind = CredentialKind.PASSWORD, password = it))
            }
            // A blank key saves nothing and gives null. The passphrase is saved as typed, even
            // when empty.
            AuthMode.NEW_KEY -> privateKeyPem.takeIf { it.isNotBlank() }?.let {
                save(CredentialDraft(label = label, kind = CredentialKind.PRIVATE_KEY, privateKeyPem = it, passphrase = passphrase))
            }
            // May be null; `canSave` is false in that case.
            AuthMode.EXISTING -> existingCredentialId
            AuthMode.ASK, AuthMode.INTERACTIVE -> null
        }
    }

    /** The host to save, under [id] (null for a new one), logging in with [credentialId]. */
    fun toDraft(id: String?, credentialId: String?): HostDraft {
        // Throws IllegalStateException when no type is picked; `canSave` requires one.
        val type = checkNotNull(connectionType) { "no connection type" }
        // The port falls back to the type's default and then to 0. The jump host is kept only for
        // types with a jump host picker, and keep-alive and mosh only for SSH. Container, domain
        // and remote desktop fields are copied whatever the type.
        return HostDraft(
            id = id,
            label = name.trim().ifEmpty { address.trim() },
            address = address.trim(),
            port = portOrNull ?: defaultPort(type) ?: 0,
            username = username.trim(),
            connectionType = type,
            credentialId = credentialId,
            group = group?.trim()?.ifEmpty { null },
            tags = tags,
            notes = notes,
            jumpHostId = jumpHostId.takeIf { type.hasJumpHostPicker },
            keepAliveSeconds = if (type == ConnectionType.SSH) keepAliveSeconds else 0,
            useMosh = type == ConnectionType.SSH && useMosh,
            containerRuntime = containerRuntime,
            containerNamespace = containerNamespace.trim(),
            containerName = containerName.trim(),
            domain = domain.trim(),
            vncResizeToWindow = vncResizeToWindow,
            aiPolicy = aiPolicy,
            vncQuality = rdpQuality,
            rdpAudioOutput = rdpAudioOutput,
            rdpAudioDeviceId = rdpAudioDeviceId,
            remoteClipboard = remoteClipboard,
        )
    }

    /**
     * The only ways to build a form, since the constructor is private.
     */
    companion object {
        /** A form holding [host] as saved, to edit it. */
        fun fromHost(host: Host): NewConnectionFormState = NewConnectionFormState(host.connectionType).apply {
            // Filled through `apply`, so the `connectionType` setter never runs and the port
            // assigned below stays as saved.
            name = host.label
            address = host.address
            // The saved port overrides the type default set by the constructor.
            port = host.port.toString()
            username = host.username
            domain = host.domain
            // Both ASK and INTERACTIVE save no credential, so a host without one always reopens as
            // ASK.
            authMode = if (host.credentialId != null) AuthMode.EXISTING else AuthMode.ASK
            existingCredentialId = host.credentialId
            jumpHostId = host.jumpHostId
            keepAliveSeconds = host.keepAliveSeconds
            useMosh = host.useMosh
            containerRuntime = host.containerRuntime
            containerNamespace = host.containerNamespace
            containerName = host.containerName
            group = host.group
            tags = host.tags
            notes = host.notes
            aiPolicy = host.aiPolicy
            vncResizeToWindow = host.vncResizeToWindow
            rdpQuality = host.vncQuality
            rdpAudioOutput = host.rdpAudioOutput
            rdpAudioDeviceId = host.rdpAudioDeviceId
            remoteClipboard = host.remoteClipboard
        }

        /** A form for a new host that starts as a copy of [host] named [name]. */
        fun duplicateOf(host: Host, name: String): NewConnectionFormState =
            fromHost(host).also { it.name = name }

        /** An empty form for a new host of [section], its first type picked. */
        fun forSection(section: HostSection): NewConnectionFormState =
            NewConnectionFormState(connectionTypesIn(section).firstOrNull())
    }
}
