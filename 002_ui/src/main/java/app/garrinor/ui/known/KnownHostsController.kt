package app.garrinor.ui.known

/**
 * `SHA256:AbCdEfGhIjKlMnOpQrStUvWxYz0123456789abcdef` →
 * `AbCdEfGhIj…cdef`; bodies of up to 16 characters are returned whole.
 */
fun shortFingerprint(fingerprint: String): String {
    // Only an exact "SHA256:" prefix is stripped; any other prefix counts toward length.
    val body = fingerprint.removePrefix("SHA256:")
    return if (body.length <= 16) body else "${body.take(10)}…${body.takeLast(4)}"
}
