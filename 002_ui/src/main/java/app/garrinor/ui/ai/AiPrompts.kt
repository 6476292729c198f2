/*
 * Holds the system prompts for chat, command and explain requests, plus helpers for the explain
 * request's user message and the reply-language line.
 */
package app.garrinor.ui.ai

/** The system prompts of the assistant's three kinds of request. */
internal object AiPrompts {
    const val CHAT = "You are the assistant of a terminal and remote-access app. Answer briefly; " +
        "put shell commands in fenced code blocks, one command a line."

    /**
     * The COMMAND:, INFO:, QUESTION: and NONE forms asked for here are exactly what
     * AiReplyParser.parse reads, so changing one means changing the other.
     */
    const val COMMAND = "You turn the user's request into one shell command for their terminal. " +
        "Reply with a line `COMMAND: <the command>` and a line `INFO: <what it does, in a few words>`. " +
        "If the request is unclear, reply `QUESTION: <what you need to know>`. " +
        "If it does not ask for a command, reply `NONE`."

    const val EXPLAIN = "You explain terminal output to the user: what the command did, what the " +
        "output means and any error in it. Be brief."

    /** The user message of an explain request: the text to explain, fenced. */
    fun explainRequest(text: String): String = "Explain this output:\n```\n$text\n```"

    /**
     * systemMessage appends this to each system prompt, giving for example "Reply in English."
     */
    fun language(name: String): String = "Reply in $name."
}
