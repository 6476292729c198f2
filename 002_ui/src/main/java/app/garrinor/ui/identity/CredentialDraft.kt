/*
 * Holds credential form fields as strings and converts them to a vault secret, where kind decides
 * which fields are read.
 */
package app.garrinor.ui.identity

import app.garrinor.shared.vault.CredentialSecret

data class CredentialDraft(
    val id: String? = null,
    val label: String,
    val kind: CredentialKind,
    val password: String = "",
    val privateKeyPem: String = "",
    val passphrase: String = "",
    val certificate: String = "",
    val privateKeyRef: String = "",
    val certificateRef: String = "",
) {
    fun toSecret(): CredentialSecret = when (kind) {
        CredentialKind.PASSWORD -> CredentialSecret.Password(password = password)
        CredentialKind.PRIVATE_KEY -> CredentialSecret.PrivateKey(
            privateKeyPem = privateKeyPem,
            passphrase = passphrase.takeIf(String::isNotBlank),
        )
        CredentialKind.CERTIFICATE -> CredentialSecret.Certificate(
            privateKeyPem = privateKeyPem,
            certificateOpenSsh = certificate,
            passphrase = passphrase.takeIf(String::isNotBlank),
        )
        // Both refs are trimmed; a blank private key ref stays an empty string, while a blank
        // certificate ref becomes null.
        CredentialKind.KEY_FILE -> CredentialSecret.KeyFile(
            privateKeyRef = privateKeyRef.trim(),
            certificateRef = certificateRef.trim().takeIf(String::isNotBlank),
            passphrase = passphrase.takeIf(String::isNotBlank),
        )
    }

    /**
     * Overrides the data class default so the label and secret fields stay out of the string.
     */
    override fun toString(): String =
        "CredentialDraft(id=$id, label=redacted, kind=$kind, secrets=redacted)"
}
