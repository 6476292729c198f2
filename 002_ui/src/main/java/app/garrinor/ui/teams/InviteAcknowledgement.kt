package app.garrinor.ui.teams

/**
 * What the invite form renders the acknowledgement line from: the optional [moved] text,
 * whether it is [acknowledged], and the [toggle] that flips it.
 */
internal class InviteAcknowledgement(
  val moved: String?,
  val acknowledged: Boolean,
  val toggle: () -> Unit,
)
