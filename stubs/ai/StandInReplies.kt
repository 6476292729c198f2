// Stand-in for a language model, shared by the stand-in endpoint and the stand-in on-device engine:
// no model can be had here, so each reply is worked out from the request itself (the words of a
// command request, the lines of a text to explain, the words of a question).
package app.garrinor.stubs.ai

import app.garrinor.shared.ai.AiMessage
import app.garrinor.shared.ai.AiRole

/** Works a reply out of a chat: what a model would answer, by plain rules. */
object StandInReplies {
    /** The reply to [messages]: which kind is read from the system message, the content from the last user message. */
    fun reply(messages: List<AiMessage>): String {
        // Only the system messages and the last user message count. Earlier user turns and all
        // assistant replies are ignored, whereas a chat model reads the whole conversation.
        val system = messages.filter { it.role == AiRole.SYSTEM }.joinToString("\n") { it.content }
        val request = messages.lastOrNull { it.role == AiRole.USER }?.content.orEmpty()
        // The same messages always give the same reply here, whereas a sampled language model can
        // answer differently each time.
        return when {
            "COMMAND:" in system -> commandReply(request)
            "explain terminal output" in system.lowercase() -> explain(request)
            else -> answer(request)
        }
    }

    /** The reply split into the pieces a stream would send: one word, with the space before it, each. */
    fun chunks(reply: String): List<String> = Regex("""\s*\S+""").findAll(reply).map { it.value }.toList()

    /** `COMMAND:`/`INFO:` lines for a request that maps to a command, else `QUESTION:` or `NONE`. */
    fun commandReply(request: String): String {
        val proposal = propose(request) ?: return "NONE"
        return when (proposal) {
            is Proposal.Ask -> "QUESTION: ${proposal.question}"
            is Proposal.Command -> "COMMAND: ${proposal.command}\nINFO: ${proposal.info}"
        }
    }

    private sealed interface Proposal {
        data class Command(val command: String, val info: String) : Proposal
        data class Ask(val question: String) : Proposal
    }

    private val NAMING = setOf("named", "called", "in", "of", "for", "from", "service", "package", "process", "file", "folder", "directory", "dir")
    private val FILLER = setOf("the", "a", "an", "all", "my", "this", "that", "please", "me", "files", "file", "folder", "directory", "dir", "service", "process", "package")

    /** The thing a request is about: a word that looks like a path or name, else the word after "named", "in", … */
    private fun target(words: List<String>, raw: List<String>): String? {
        raw.firstOrNull { w -> w.contains('/') || w.contains('.') || w.contains('*') || w.startsWith("~") }?.let { return it }
        for (i in words.indices) {
            if (words[i] in NAMING) {
                val next = raw.drop(i + 1).firstOrNull { it.lowercase() !in FILLER && it.lowercase() !in NAMING }
                if (next != null) return next
            }
        }
        // "the build folder": the word before the noun, when it is not the request's verb.
        val noun = words.indexOfFirst { it in NAMING }
        return raw.getOrNull(noun - 1)?.takeIf { noun > 1 && it.lowercase() !in FILLER }
    }

    /**
     * Commands come from fixed keyword rules, so a request that matches none of them gives null
     * and no command. A language model would still try to interpret such a request.
     */
    private fun propose(request: String): Proposal? {
        val raw = request.split(Regex("""\s+""")).map { it.trim(',', '?', '!', '"', '\'') }.filter { it.isNotEmpty() }
        val words = raw.map { it.lowercase().trimEnd('.') }
        fun has(vararg w: String) = w.any { it in words }
        val target = target(words, raw)
        val quoted = target?.let { if (it.any { c -> c.isWhitespace() || c in "*?$;&|" }) "'$it'" else it }
        return when {
            has("delete", "remove", "erase") && has("package") ->
                quoted?.let { Proposal.Command("sudo apt-get remove $it", "removes the package $it") }
                    ?: Proposal.Ask("Which package should be removed?")
            has("delete", "remove", "erase") ->
                when {
                    quoted == null -> Proposal.Ask("Which file or folder should be removed?")
                    has("folder", "directory", "dir", "recursively") -> Proposal.Command("rm -rf $quoted", "deletes the folder $target and all it holds")
                    else -> Proposal.Command("rm $quoted", "deletes the file $target")
                }
            has("reboot") || (has("restart") && has("machine", "server", "computer", "system")) ->
                Proposal.Command("sudo reboot", "restarts the machine")
            has("restart", "stop", "start", "status") && has("service") ->
                quoted?.let {
                    val verb = listOf("restart", "stop", "start", "status").first { v -> v in words }
                    Proposal.Command("sudo systemctl $verb $it", "${verb}s the service $it")
                } ?: Proposal.Ask("Which service do you mean?")
            has("kill", "end") && has("process", "processes") ->
                quoted?.let { Proposal.Command("pkill $it", "stops the processes named $it") }
                    ?: Proposal.Ask("Which process should be stopped?")
            has("process", "processes") -> Proposal.Command("ps aux --sort=-%cpu | head -n 15", "shows the busiest processes")
            has("disk", "space", "storage") -> Proposal.Command("df -h${target?.let { " $quoted" }.orEmpty()}", "shows how full the disks are")
            has("memory", "ram") -> Proposal.Command("free -h", "shows memory use")
            has("size", "big", "large") && quoted != null -> Proposal.Command("du -sh $quoted", "shows how much space $target takes")
            has("install") -> quoted?.let { Proposal.Command("sudo apt-get install $it", "installs the package $it") }
                ?: Proposal.Ask("Which package should be installed?")
            has("search", "grep") && has("for") -> {
                val i = words.indexOf("for")
                val text = raw.getOrNull(i + 1)
                val where = words.indexOf("in").takeIf { it > i }?.let { raw.getOrNull(it + 1) } ?: "."
                text?.let { Proposal.Command("grep -rn '$it' $where", "searches $where for $it") }
            }
            has("find", "locate") -> quoted?.let { Proposal.Command("find . -name $quoted", "looks for $target below this folder") }
                ?: Proposal.Ask("What should be looked for?")
            has("list", "show") && has("files", "folder", "directory", "contents", "dir") ->
                Proposal.Command("ls -la${target?.let { " $quoted" }.orEmpty()}", "lists the files in ${target ?: "this folder"}")
            has("uptime", "load") -> Proposal.Command("uptime", "shows how long the machine is up and its load")
            has("ip", "address", "network", "interfaces") -> Proposal.Command("ip addr", "shows the network interfaces and their addresses")
            else -> null
        }
    }

    private val PROBLEM = Regex("""error|denied|not found|failed|no such|refused|cannot|can't|fatal|timed out""", RegexOption.IGNORE_CASE)
    private val PROMPT = Regex("""^\S*[$#%>]\s+(.+)$""")

    /** An explanation of the text in [request] (the fenced block, when there is one): its command, problems and last line. */
    fun explain(request: String): String {
        val fenced = Regex("```[^\\n]*\\n(.*?)(?:```|$)", RegexOption.DOT_MATCHES_ALL).find(request)?.groupValues?.get(1)
        val lines = (fenced ?: request).lines().map { it.trimEnd() }.filter { it.isNotBlank() }
        if (lines.isEmpty()) return "There is nothing to explain: the text is empty."
        val out = StringBuilder("This is ${lines.size} line${if (lines.size == 1) "" else "s"} of terminal output.")
        lines.firstNotNullOfOrNull { PROMPT.find(it)?.groupValues?.get(1) }?.let { out.append(" It comes from `$it`.") }
        val problems = lines.withIndex().filter { PROBLEM.containsMatchIn(it.value) }
        if (problems.isEmpty()) {
            out.append(" Nothing in it reports an error.")
        } else {
            problems.take(3).forEach { (i, line) -> out.append(" Line ${i + 1} reports a problem: \"${line.trim()}\".") }
            if (problems.size > 3) out.append(" ${problems.size - 3} more lines report problems too.")
        }
        out.append(" The last line reads \"${lines.last().trim()}\".")
        return out.toString()
    }

    private val STOP = setOf("a", "an", "the", "is", "are", "what", "how", "do", "does", "i", "you", "to", "of", "in", "on", "and", "or", "can", "my", "me", "it", "with", "for", "why", "which", "should")

    /** A chat answer built from the question's own words, with a command when the question asks for one. */
    fun answer(question: String): String {
        val words = question.split(Regex("""\W+""")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return "Ask me something and I will work an answer out of it."
        val key = words.filter { it.lowercase() !in STOP }.distinctBy { it.lowercase() }
        val out = StringBuilder("You asked about **${key.ifEmpty { words }.take(4).joinToString(", ")}**")
        out.append(" (${words.size} word${if (words.size == 1) "" else "s"}).")
        val command = propose(question)
        if (command is Proposal.Command) {
            out.append(" This command ${command.info}:\n```\n${command.command}\n```")
        } else {
            out.append(" I can't turn that into a command; ask about files, disks, memory, processes or services.")
        }
        return out.toString()
    }
}
