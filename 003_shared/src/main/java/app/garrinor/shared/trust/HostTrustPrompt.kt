package app.garrinor.shared.trust

/** Asks whether to trust a host key seen for the first time. */
interface HostTrustPrompt {
    /** True to trust the key and remember it. */
    suspend fun confirm(request: HostTrustRequest): Boolean
}

/**
 * A new host key awaiting the user's word. [hop] is true when the host is a jump host on the
 * way to the target.
 */
data class HostTrustRequest(
    val host: String,
    val port: Int,
    val keyType: String,
    val fingerprint: String,
    val hop: Boolean,
)
