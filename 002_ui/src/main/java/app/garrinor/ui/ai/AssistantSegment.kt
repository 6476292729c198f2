package app.garrinor.ui.ai

/** A parsed assistant reply: plain prose, or a fenced block with runnable commands. */
sealed interface AssistantSegment {
  /**
   * Prose text is display-filtered and never yields runnable commands.
   */
  data class Prose(val text: String) : AssistantSegment

  /** [commands] are the runnable candidates; comments and blanks are kept out. */
  data class Code(val text: String, val commands: List<String>) : AssistantSegment
}
