package app.garrinor.ui.teams

/** A record whose history is asked for, and the label to show for it. */
internal data class HistoryTarget(
  val recordId: String,
  val label: String,
)
