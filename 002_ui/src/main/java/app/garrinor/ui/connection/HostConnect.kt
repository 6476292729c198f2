package app.garrinor.ui.connection

import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.SshJump
import app.garrinor.shared.ssh.SshTarget
import app.garrinor.shared.ssh.usesSshAuth
import app.garrinor.shared.vault.Credential
import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.shared.vnc.VncAuth

/** The SSH login a saved credential gives. */
fun Credential.toSshAuth(): SshAuth = when (val s = secret) {
    is CredentialSecret.Password -> SshAuth.Password(s.password)
    is CredentialSecret.PrivateKey -> SshAuth.PrivateKey(s.privateKeyPem, s.passphrase)
    is CredentialSecret.Certificate -> SshAuth.Certificate(s.privateKeyPem, s.certificateOpenSsh, s.passphrase)
    is CredentialSecret.KeyFile -> SshAuth.KeyFile(s.privateKeyRef, s.certificateRef, s.passphrase)
}

/** The password an RDP login can use; null for a key, which RDP can't log in with. */
fun Credential.toRdpPassword(): String? = (secret as? CredentialSecret.Password)?.password

/** The VNC login a saved credential gives: its password, or none when it holds a key. */
fun Credential.toVncAuth(): VncAuth = toRdpPassword()?.let { VncAuth.Password(it) } ?: VncAuth.None

/** Where an SSH session to this host goes, without a jump host. */
fun Host.toTarget(): SshTarget = toTarget(this, null)

/** Where an SSH session to [host] goes, through [jump] when there is one. */
fun toTarget(host: Host, jump: SshJump?): SshTarget =
    SshTarget(host.address, host.port, host.username, jump, host.keepAliveSeconds)

/** The default port of each connection type; a host on it shows no port in its subtitle. */
internal fun defaultPort(type: ConnectionType): Int? = when (type) {
    ConnectionType.SSH, ConnectionType.CONTAINER -> 22
    ConnectionType.TELNET -> 23
    ConnectionType.VNC -> 5900
    ConnectionType.RDP -> 3389
    ConnectionType.SERIAL -> null
}

/**
 * The second line under a host's name: `user@address[:port]`, the container before it for a
 * container host, the baud rate after the device for a serial one.
 */
fun connectionSubtitle(host: Host): String {
    if (host.connectionType == ConnectionType.SERIAL) return "${host.address} · ${host.port}"
    val port = if (host.port == defaultPort(host.connectionType)) "" else ":${host.port}"
    val user = host.username.takeIf { it.isNotBlank() }?.let { "$it@" }.orEmpty()
    val endpoint = "$user${host.address}$port"
    return if (host.connectionType == ConnectionType.CONTAINER && host.containerName.isNotBlank()) {
        "${host.containerName} · $endpoint"
    } else {
        endpoint
    }
}

/**
 * The saved credentials that can log in to [host], offered when nothing saved is set for it: any
 * kind for SSH logins, passwords only for VNC and RDP. Those that other [hosts] on the same address
 * use come first.
 */
fun connectableSecrets(creds: List<Credential>, host: Host, hosts: List<Host>): List<Credential> {
    val fitting = if (host.connectionType.usesSshAuth) {
        creds
    } else {
        creds.filter { it.secret is CredentialSecret.Password }
    }
    val usedHere = hosts.filter { it.address == host.address }.mapNotNull { it.credentialId }.toSet()
    return fitting.sortedByDescending { it.id in usedHere }
}
