/*
 * Ranks command history against a typed query: commandSuggestions flattens the records newest
 * first and keeps each command once, with its newest rank and preferably the current host's
 * record. Every command is then scored with fuzzyMatch, and the matches are sorted with
 * current-host ones first, then by score, then by recency.
 */
package app.garrinor.shared.terminal

/**
 * A history command that matches what was typed: [positions] are the indices of [command] the
 * query matched, [fromCurrentHost] whether the current session's host ran it, [hostLabel] the
 * label of the host it came from.
 */
data class CommandSuggestion(
    val command: String,
    val positions: List<Int>,
    val fromCurrentHost: Boolean,
    val hostLabel: String?,
)

/**
 * The commands of [records] that hold [query] as a subsequence, ignoring case, each command once.
 * The current host's ([currentKey]) come first, then the closer matches (a prefix, then a
 * substring, then fewer gaps), then the newer. An empty query matches everything, so it lists the
 * current host's history and then the rest, newest first.
 */
fun commandSuggestions(
    records: List<TerminalHistoryRecord>,
    currentKey: String?,
    query: String,
): List<CommandSuggestion> {
    // Newest first: the later-saved record first, and in a record the last command first.
    val newestFirst = records.sortedByDescending { it.updatedAt }
        .flatMap { record -> record.commands.asReversed().map { it to record } }
    // For each command its newest rank and the record it is shown from: the current host's if it
    // ran it too, so the row says "this host".
    val seen = LinkedHashMap<String, Pair<Int, TerminalHistoryRecord>>()
    /**
     * Example: if ls was run most recently on another host and earlier on this one, it keeps the
     * newer rank but is shown from this host's record.
     */
    newestFirst.forEachIndexed { rank, (command, record) ->
        val before = seen[command]
        if (before == null) {
            seen[command] = rank to record
        } else if (record.key == currentKey && before.second.key != currentKey) {
            seen[command] = before.first to record
        }
    }
    class Hit(val suggestion: CommandSuggestion, val score: Int, val rank: Int)
    /**
     * Commands that don't match drop out. The sort puts current-host rows first (false sorts
     * before true), then lower scores, then smaller ranks, which are newer.
     */
    return seen.mapNotNull { (command, at) ->
        val (score, positions) = fuzzyMatch(command, query) ?: return@mapNotNull null
        val record = at.second
        val fromCurrent = currentKey != null && record.key == currentKey
        Hit(CommandSuggestion(command, positions, fromCurrent, record.label.ifBlank { null }), score, at.first)
    }
        .sortedWith(compareBy<Hit>({ !it.suggestion.fromCurrentHost }, { it.score }, { it.rank }))
        .map { it.suggestion }
}

/**
 * How well [query] matches [command], lower is better, and the matched indices; null when it
 * does not. 0 is a prefix, 1 a substring, above that a subsequence with one more per gap.
 */
private fun fuzzyMatch(command: String, query: String): Pair<Int, List<Int>>? {
    // An empty query is found at index 0, so it scores 0 with no positions.
    val at = command.indexOf(query, ignoreCase = true)
    if (at >= 0) return (if (at == 0) 0 else 1) to (at until at + query.length).toList()
    val positions = ArrayList<Int>(query.length)
    var from = 0
    for (q in query) {
        // Each query character takes the leftmost match after the previous one.
        val i = (from until command.length).firstOrNull { command[it].equals(q, ignoreCase = true) } ?: return null
        positions += i
        from = i + 1
    }
    // Example: "git status" with the query "gst" matches indices 0, 4 and 5; only 0 to 4 is a gap,
    // so the score is 2.
    val gaps = positions.zipWithNext().count { (a, b) -> b != a + 1 }
    return 1 + gaps to positions
}
