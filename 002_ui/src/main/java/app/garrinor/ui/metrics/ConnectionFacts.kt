package app.garrinor.ui.metrics

import app.garrinor.shared.vault.CredentialSecret

/**
 * Everything needed to start a metrics session to one host.
 */
public data class ConnectionFacts(
    val host: String,
    val address: String,
    val user: String,
    val jump: String?,
    val credential: CredentialSecret?,
    /** Whether the profile names a credential. */
    val hasCredential: Boolean,
    val cipher: String?,
)
