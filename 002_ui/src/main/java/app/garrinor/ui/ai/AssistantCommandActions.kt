package app.garrinor.ui.ai

/**
 * The command verbs an assistant message offers. [copy] gets a callback that
 * runs when the clipboard write is refused.
 */
data class AssistantCommandActions(
  val run: (String) -> Unit,
  val copy: (String, () -> Unit) -> Unit,
  val edit: (String) -> Unit,
  val runnable: Boolean,
)
