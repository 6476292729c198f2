package app.garrinor.shared.ssh

/**
 * Where an SSH session goes. [jump] is the last hop before this target; that hop's own target
 * may name the hop before it, so a chain of any length nests from the target back to the first
 * hop. [keepAliveSeconds] is the interval of keep-alive requests, 0 for none.
 */
data class SshTarget(
    val address: String,
    val port: Int,
    val user: String,
    val jump: SshJump? = null,
    val keepAliveSeconds: Int = 0,
)

/** One jump host: the session is opened to [target] with [auth], then tunnelled through. */
data class SshJump(
    val target: SshTarget,
    val auth: SshAuth,
)

