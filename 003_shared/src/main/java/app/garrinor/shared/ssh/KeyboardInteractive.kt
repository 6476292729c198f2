package app.garrinor.shared.ssh

/**
 * One round of a keyboard-interactive login. [endpoint] names the server asking; [hop] is true
 * when it is a jump host rather than the target.
 */
data class KeyboardInteractiveChallenge(
    val endpoint: String,
    val hop: Boolean,
    val name: String,
    val instruction: String,
    val prompts: List<Prompt>,
) {
    /** One question; [echo] is false for secrets, whose answer stays hidden. */
    data class Prompt(val text: String, val echo: Boolean)
}

/** Answers keyboard-interactive rounds, usually by asking the user. */
interface KeyboardInteractiveResponder {
    /** The answers in prompt order, or null to cancel, which fails this login method. */
    suspend fun respond(challenge: KeyboardInteractiveChallenge): List<String>?
}
