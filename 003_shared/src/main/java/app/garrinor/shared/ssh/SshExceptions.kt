package app.garrinor.shared.ssh

import java.io.IOException

/** The server refused every login method tried. */
class SshAuthenticationException(message: String, cause: Throwable? = null) : IOException(message, cause)

/** The server could not be reached, or the session broke while being set up. */
class SshConnectionException(message: String, cause: Throwable? = null) : IOException(message, cause)

/** The server's host key was not trusted, so the session was dropped before logging in. */
class SshHostKeyRejectedException(
    val refusal: HostKeyRefusal,
    /** True when the key was a jump host's, not the target's. */
    val onHop: Boolean = false,
) : IOException("host key refused: $refusal${if (onHop) " (jump host)" else ""}")

/** Why a host key was not trusted. */
enum class HostKeyRefusal {
    /** The host presented another key than the one known for it. */
    Changed,

    /** A new key was declined, or the question went unanswered. */
    Declined,
}
