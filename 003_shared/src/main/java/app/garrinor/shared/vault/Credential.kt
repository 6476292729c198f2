/*
 * Models saved logins for the vault. A Credential holds an id, a label, an optional group and one
 * CredentialSecret. CredentialSecret is a sealed set of four secret shapes that kotlinx
 * serialization encodes polymorphically, using each subtype's SerialName as its type tag.
 */
package app.garrinor.shared.vault

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A saved login: what it is called, which folder it sits in, and its secret. */
@Serializable
data class Credential(
    val id: String,
    val label: String,
    val secret: CredentialSecret,
    val group: String? = null,
) {
    companion object {
        /** The record kind credentials are stored under. */
        const val KIND = "credential"
    }
}

/** The secret half of a [Credential]. */
@Serializable
sealed interface CredentialSecret {
    /**
     * The SerialName values are written into stored records as type tags, so renaming one leaves
     * existing records of that shape undecodable. Passphrase fields default to null and may be
     * left out.
     */
    @Serializable
    @SerialName("password")
    data class Password(val password: String) : CredentialSecret

    /** An OpenSSH or PEM private key kept in the vault. */
    @Serializable
    @SerialName("private_key")
    data class PrivateKey(val privateKeyPem: String, val passphrase: String? = null) : CredentialSecret

    /** A private key with the OpenSSH certificate signed for it. */
    @Serializable
    @SerialName("certificate")
    data class Certificate(
        val privateKeyPem: String,
        val certificateOpenSsh: String,
        val passphrase: String? = null,
    ) : CredentialSecret

    /** A key (and optionally its certificate) that stays on disk; only the paths are kept. */
    @Serializable
    @SerialName("key_file")
    data class KeyFile(
        val privateKeyRef: String,
        val certificateRef: String? = null,
        val passphrase: String? = null,
    ) : CredentialSecret
}
