package app.garrinor.shared.terminal.highlight

/** Characters [start] until [endExclusive] of a text are a [kind]. */
data class HighlightSpan(val start: Int, val endExclusive: Int, val kind: HighlightKind)

/**
 * Splits a shell command line into spans: the first word of each pipeline stage is a command,
 * then flags, quoted strings, variables, operators and paths. Plain arguments get no span. Spans
 * are sorted and disjoint. An unclosed quote or `${` runs to the end, as it does while typing.
 */
fun highlightCommandLine(text: String): List<HighlightSpan> {
    val spans = mutableListOf<HighlightSpan>()
    var expectCommand = true
    var i = 0
    fun add(end: Int, kind: HighlightKind) {
        spans += HighlightSpan(i, end, kind)
        i = end
    }
    while (i < text.length) {
        val c = text[i]
        when {
            c.isWhitespace() -> i++
            c == '\'' -> {
                add(text.indexOf('\'', i + 1).let { if (it < 0) text.length else it + 1 }, HighlightKind.Quoted)
                expectCommand = false
            }
            c == '"' -> {
                add(closingQuote(text, i), HighlightKind.Quoted)
                expectCommand = false
            }
            c == '$' -> {
                add(variableEnd(text, i), HighlightKind.Variable)
                expectCommand = false
            }
            c in OPERATOR_CHARS -> {
                val op = OPERATORS.first { text.startsWith(it, i) }
                add(i + op.length, HighlightKind.Operator)
                // After a redirection comes its file, after anything else a new command.
                expectCommand = op !in REDIRECTIONS
            }
            else -> {
                val end = wordEnd(text, i)
                val word = text.substring(i, end)
                val kind = when {
                    // `NAME=value` before a command sets the environment; the command is still ahead.
                    expectCommand && ASSIGNMENT.matches(word) -> HighlightKind.None
                    expectCommand -> HighlightKind.Command
                    word.length > 1 && word.startsWith('-') -> HighlightKind.Flag
                    word == "~" || PATH_STARTS.any { word.startsWith(it) } -> HighlightKind.Path
                    else -> HighlightKind.None
                }
                if (kind == HighlightKind.None) i = end else add(end, kind)
                if (kind == HighlightKind.Command) expectCommand = false
            }
        }
    }
    return spans
}

/**
 * Finds what is worth a colour in program output: URLs, numbers (IPv4 addresses and versions
 * included) and whole words that tell of errors, warnings or success, in any case.
 */
fun highlightOutput(text: String): List<HighlightSpan> =
    OUTPUT_PATTERN.findAll(text).map { m ->
        val kind = when {
            m.groups[1] != null -> HighlightKind.Url
            m.groups[2] != null -> HighlightKind.Number
            m.groups[3] != null -> HighlightKind.Error
            m.groups[4] != null -> HighlightKind.Warning
            else -> HighlightKind.Success
        }
        // Punctuation that ends a sentence is rarely part of the URL before it.
        val length = if (kind == HighlightKind.Url) m.value.trimEnd(*URL_TRAILING).length else m.value.length
        HighlightSpan(m.range.first, m.range.first + length, kind)
    }.toList()

// Longest first, so `||` is not read as two pipes.
private val OPERATORS = listOf("||", "&&", ">>", "|", "&", ";", ">", "<")
private val REDIRECTIONS = setOf(">", ">>", "<")
private const val OPERATOR_CHARS = "|&;<>"
private val PATH_STARTS = listOf("/", "./", "../", "~/")
private val ASSIGNMENT = Regex("[A-Za-z_][A-Za-z0-9_]*=.*")

/** The end of the double-quoted string opening at [start]; a backslash escapes the next char. */
private fun closingQuote(text: String, start: Int): Int {
    var i = start + 1
    while (i < text.length) {
        when (text[i]) {
            '\\' -> i += 2
            '"' -> return i + 1
            else -> i++
        }
    }
    return text.length
}

/** The end of `$NAME`, `${...}` or a special parameter such as `$?` starting at [start]. */
private fun variableEnd(text: String, start: Int): Int {
    val next = text.getOrNull(start + 1) ?: return text.length
    return when {
        next == '{' -> text.indexOf('}', start).let { if (it < 0) text.length else it + 1 }
        next == '_' || next.isLetter() -> {
            var i = start + 1
            while (i < text.length && (text[i] == '_' || text[i].isLetterOrDigit())) i++
            i
        }
        next.isDigit() || next in "?!#@*$-" -> start + 2
        else -> start + 1
    }
}

/** The end of a plain word: up to a space, an operator, a quote or a variable. */
private fun wordEnd(text: String, start: Int): Int {
    var i = start
    while (i < text.length) {
        val c = text[i]
        if (c.isWhitespace() || c in OPERATOR_CHARS || c == '\'' || c == '"' || c == '$') break
        // A backslash keeps the next character in the word, an escaped space included.
        i += if (c == '\\') 2 else 1
    }
    return i.coerceAtMost(text.length)
}

private val URL_TRAILING = charArrayOf('.', ',', ';', ':', '!', '?', ')', ']', '}', '\'', '"')

private val OUTPUT_PATTERN = Regex(
    "\\b((?:https?|ftp|ssh|file)://[^\\s<>\"'`]+)" +
        "|\\b(\\d+(?:\\.\\d+)*)\\b" +
        "|\\b(errors?|failed|failures?|fatal|denied|refused|panic)\\b" +
        "|\\b(warnings?|warn)\\b" +
        "|\\b(ok|success|successful|succeeded|done|passed)\\b",
    RegexOption.IGNORE_CASE,
)
