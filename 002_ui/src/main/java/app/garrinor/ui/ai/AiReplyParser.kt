/*
 * Turns a model's free-text reply into a proposal the terminal may offer. parse looks first for a
 * COMMAND line, then for a QUESTION line, then for the first fenced block. Every command goes
 * through command, which rejects NONE, empty commands and any character that is unsafe to type.
 */
package app.garrinor.ui.ai

import app.garrinor.shared.terminal.isSafeDisplayChar
import app.garrinor.ui.design.untrustedLabel

/** What a reply to a command request proposes. */
sealed interface AiProposal {
    /** A command line to offer, with a few words on what it does. */
    data class Command(val command: String, val info: String?) : AiProposal

    /** The model needs to know more first. */
    data class Question(val text: String) : AiProposal

    /** The reply holds no command that may be offered. */
    data object Rejected : AiProposal

    /** Nothing came back. */
    data object Empty : AiProposal
}

/** Reads the assistant's replies. */
object AiReplyParser {
    /**
     * Whether [c] may stand in a command line typed into a terminal: what may be shown, less tab
     * and newline, which would complete or submit while the line is still being typed.
     */
    fun isSafeInputChar(c: Char): Boolean = c != '\n' && c != '\t' && isSafeDisplayChar(c)

    /**
     * Backticks around the line are allowed, and the lazy group keeps the closing backticks out of
     * the command; for example "`COMMAND: ls -la`" gives "ls -la".
     */
    private val COMMAND = Regex("""^\s*`*COMMAND:\s*(.*?)`*\s*$""", RegexOption.IGNORE_CASE)
    private val INFO = Regex("""^\s*INFO:\s*(.*)$""", RegexOption.IGNORE_CASE)
    private val QUESTION = Regex("""^\s*QUESTION:\s*(.*)$""", RegexOption.IGNORE_CASE)

    /**
     * The proposal in a reply to [TerminalAiController.ask]'s prompt: its `COMMAND:` line (and
     * `INFO:`), a `QUESTION:`, or else the commands of a fenced block, joined to run one after the
     * other. A command with characters that can't be typed is refused, not cleaned: dropping them
     * could change what it does.
     */
    fun parse(reply: String): AiProposal {
        val text = reply.trim()
        if (text.isEmpty()) return AiProposal.Empty
        val lines = text.lines()
        // INFO may come from any line; it is passed through untrustedLabel, and an empty result
        // becomes null.
        val info = lines.firstNotNullOfOrNull { INFO.find(it)?.groupValues?.get(1) }
            ?.let(::untrustedLabel)?.ifEmpty { null }
        // A COMMAND line wins over a QUESTION line and over any fenced block, even if a fence
        // comes earlier in the reply.
        lines.firstNotNullOfOrNull { COMMAND.find(it)?.groupValues?.get(1)?.trim()?.trim('`')?.trim() }?.let { return command(it, info) }
        lines.firstNotNullOfOrNull { QUESTION.find(it)?.groupValues?.get(1) }?.let {
            val question = untrustedLabel(it)
            // A question that comes out empty after untrustedLabel is rejected rather than shown
            // blank.
            return if (question.isEmpty()) AiProposal.Rejected else AiProposal.Question(question)
        }
        // Only the first fenced block is read, from the line after its opening fence up to the
        // next fence. Blank lines and lines starting with # are dropped, so a block holding "cd
        // /tmp" and "ls" becomes "cd /tmp && ls".
        val fenced = lines.dropWhile { !it.trimStart().startsWith("```") }.drop(1)
            .takeWhile { !it.trimStart().startsWith("```") }
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        if (fenced.isNotEmpty()) return command(fenced.joinToString(" && "), info)
        return AiProposal.Rejected
    }

    private fun command(line: String, info: String?): AiProposal = when {
        // NONE, the prompt's answer for no command, and an empty command both give Rejected.
        line.isEmpty() || line.equals("NONE", ignoreCase = true) -> AiProposal.Rejected
        !line.all(::isSafeInputChar) -> AiProposal.Rejected
        else -> AiProposal.Command(line, info)
    }
}
