/*
 * Turns ssh_config text into concrete host aliases with their resolved settings. parse first
 * splits the file into blocks of options, each tagged with its Host patterns. For every specific
 * alias it then merges, in file order, the options of all blocks whose patterns match, keeping the
 * first value of each keyword. Wildcard patterns, Match blocks and Include lines are reported as
 * skipped, not expanded.
 */
package app.garrinor.shared.ssh

import org.apache.sshd.client.config.hosts.HostPatternsHolder

/** One `Host` alias of an ssh_config, with the settings that apply to it. */
data class SshConfigHost(
    val alias: String,
    val hostName: String,
    val port: Int,
    val user: String?,
    val identityFile: String?,
    val proxyJump: String?,
)

/**
 * The hosts an ssh_config names. [skipped] lists what could not become a host: wildcard
 * patterns (their settings still apply to the hosts they match), `Match` blocks and `Include`s.
 */
data class SshConfigParseResult(
    val hosts: List<SshConfigHost>,
    val skipped: List<String>,
)

/** Reads an OpenSSH client config: for each host, the first value of each setting wins. */
object SshConfigParser {
    /**
     * Null patterns mark a Match block, which covers no alias, so its settings are never applied.
     */
    private class Block(val patterns: List<String>?) {
        val options = mutableMapOf<String, String>()
    }

    fun parse(text: String): SshConfigParseResult {
        // Settings before the first Host line apply to every host.
        val blocks = mutableListOf(Block(listOf("*")))
        val skipped = mutableListOf<String>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            // Keyword and value are split on `=` or whitespace, so `Port=2222`, `Port 2222` and
            // `Port = 2222` all give port and 2222. A keyword with no value doesn't match and is
            // ignored.
            val match = Regex("""^(\S+?)(?:\s*=\s*|\s+)(.*)$""").find(line) ?: continue
            // Keywords are matched case-insensitively.
            val keyword = match.groupValues[1].lowercase()
            // Quotes are removed only when they surround the whole value.
            val value = match.groupValues[2].trim().removeSurrounding("\"")
            when (keyword) {
                "host" -> blocks += Block(value.split(Regex("\\s+")))
                "match" -> {
                    // A Match block gets its own block so its settings don't land in the Host
                    // block before it.
                    blocks += Block(null)
                    skipped += "Match $value"
                }
                "include" -> skipped += "Include $value"
                else -> blocks.last().options.putIfAbsent(keyword, value)
            }
        }
        // Every alias named on a Host line, each once; the `*` of the leading block is dropped.
        val aliases = blocks.flatMap { it.patterns.orEmpty() }.distinct().filter { it != "*" }
        // A name without wildcards such as `web1` becomes a host; a pattern such as `web*` is
        // skipped but still applies its settings.
        val (concrete, patterns) = aliases.partition { HostPatternsHolder.isSpecificHostPattern(it) }
        // Patterns are listed before the Match and Include entries.
        skipped.addAll(0, patterns)
        val hosts = concrete.map { alias ->
            val options = mutableMapOf<String, String>()
            // With `Host web1` and `Port 2200`, then `Host *` with `Port 22` and `User root`, web1
            // gets port 2200 and user root. Settings before any Host line come first and win over
            // everything.
            blocks.filter { it.patterns?.let { p -> covers(p, alias) } ?: false }
                .forEach { block -> block.options.forEach { (k, v) -> options.putIfAbsent(k, v) } }
            // HostName defaults to the alias, and a missing or non-numeric port to 22. ProxyJump
            // `none` becomes null.
            SshConfigHost(
                alias = alias,
                hostName = options["hostname"] ?: alias,
                port = options["port"]?.toIntOrNull() ?: 22,
                user = options["user"],
                identityFile = options["identityfile"],
                proxyJump = options["proxyjump"]?.takeUnless { it.equals("none", ignoreCase = true) },
            )
        }
        return SshConfigParseResult(hosts, skipped)
    }

    /**
     * A pattern list MINA can't parse counts as no match.
     */
    private fun covers(patterns: List<String>, alias: String): Boolean = runCatching {
        HostPatternsHolder.isHostMatch(alias, 0, HostPatternsHolder.parsePatterns(patterns))
    }.getOrDefault(false)
}
