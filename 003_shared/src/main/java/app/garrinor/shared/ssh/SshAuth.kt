/*
 * Describes the ways an SSH session can log in: a password, a private key held in memory with or
 * without an OpenSSH certificate, a key file read when the session opens, or keyboard-interactive
 * rounds driven by the server. keyFileSiblingRef derives the certificate path looked up beside a
 * key file: ` ~/.ssh/id_rsa ` is trimmed and gives `~/.ssh/id_rsa-cert.pub`, while `id_rsa.pub`
 * gives null.
 */
package app.garrinor.shared.ssh

/** How a session logs in. */
sealed interface SshAuth {
    data class Password(val password: String) : SshAuth

    /** An OpenSSH or PEM private key, with its passphrase when it is encrypted. */
    data class PrivateKey(val privateKeyPem: String, val passphrase: String? = null) : SshAuth

    /** A private key with its OpenSSH certificate (`ssh-…-cert-v01@openssh.com …`). */
    data class Certificate(
        val privateKeyPem: String,
        val certificateOpenSsh: String,
        val passphrase: String? = null,
    ) : SshAuth

    /**
     * A key read from a file when the session opens. Without [certificateRef], the key's
     * `-cert.pub` sibling is used when it can be read.
     */
    data class KeyFile(
        val privateKeyRef: String,
        val certificateRef: String? = null,
        val passphrase: String? = null,
    ) : SshAuth

    /** The server's questions, answered by the user through a [KeyboardInteractiveResponder]. */
    data object KeyboardInteractive : SshAuth
}

/**
 * The OpenSSH certificate beside a key file: `id_ed25519` → `id_ed25519-cert.pub`. Null for a
 * blank ref or one that already names a public key or certificate.
 */
fun keyFileSiblingRef(privateKeyRef: String): String? =
    privateKeyRef.trim().takeIf { it.isNotEmpty() && !it.endsWith(".pub") }?.let { "$it-cert.pub" }
