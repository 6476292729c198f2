package app.garrinor.ui.ai

import app.garrinor.shared.terminal.isSafeDisplayChar

/**
 * Renders a reply as filtered plain text: prose goes through the display
 * filter, fenced blocks through the input filter.
 */
object AssistantAnswer {
  /** Splits a reply into prose and fenced code; only fenced blocks carry runnable commands. */
  fun segments(raw: String): List<AssistantSegment> {
    val out = mutableListOf<AssistantSegment>()
    val buf = mutableListOf<String>()
    var fenced = false
    fun flush() {
      val block = buf.joinToString("\n").trim()
      buf.clear()
      if (block.isEmpty()) return
      if (fenced) {
        val clean = filter(block, AiReplyParser::isSafeInputChar)
        if (clean.isNotEmpty()) out += AssistantSegment.Code(clean, snippetCommands(clean))
      } else {
        val clean = safeText(block)
        if (clean.isNotEmpty()) out += AssistantSegment.Prose(clean)
      }
    }
    for (line in raw.lineSequence()) {
      if (line.trimStart().startsWith(FENCE)) {
        // Flush before toggling so buffered lines are classed by the mode they were read in; the
        // fence line itself, language tag included, is dropped.
        flush()
        fenced = !fenced
      } else {
        buf += line
      }
    }
    // An unclosed fence still flushes its remaining lines as code.
    flush()
    return out
  }

  /** Plain text through the display filter. */
  fun safeText(raw: String): String = filter(raw, ::isSafeDisplayChar)

  /** Keeps only allowed characters per line, trimming line ends and the whole text. */
  private fun filter(raw: String, allowed: (Char) -> Boolean): String =
    raw.lineSequence().joinToString("\n") { it.filter(allowed).trimEnd() }.trim()

  /** Runnable candidates: one command per line; blanks and `#` comments are skipped. */
  private fun snippetCommands(block: String): List<String> =
    block.lineSequence().map { it.filter(AiReplyParser::isSafeInputChar).trim() }
      .filter { it.isNotEmpty() && !it.startsWith("#") }.toList()

  /** Splits text into plain, bold and inline code runs; only closed, non-blank runs are marked. */
  fun spans(text: String): List<AiSpan> = buildList {
    val plain = StringBuilder()
    fun flush() {
      if (plain.isNotEmpty()) {
        add(AiSpan(plain.toString()))
        plain.clear()
      }
    }
    var i = 0
    while (i < text.length) {
      val strong = text.startsWith(BOLD, i)
      val delim = if (strong) BOLD else if (text[i] == CODE) CODE.toString() else null
      val end = delim?.let { text.indexOf(it, i + it.length) } ?: -1
      // At least one character must sit between delimiters: "**a**" gives inner "a" and resumes at
      // index 5, while "****" stays plain.
      val inner = if (delim != null && end > i + delim.length) text.substring(i + delim.length, end) else null
      if (inner != null && inner.isNotBlank()) {
        flush()
        add(AiSpan(inner, !strong, strong))
        i = end + delim!!.length
      } else {
        // An unmatched or empty delimiter is kept as literal text, one character at a time.
        plain.append(text[i])
        i += 1
      }
    }
    flush()
  }

  private const val FENCE = "```"
  private const val BOLD = "**"
  private const val CODE = '`'
}
