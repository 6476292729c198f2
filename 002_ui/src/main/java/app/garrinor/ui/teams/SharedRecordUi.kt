package app.garrinor.ui.teams

/**
 * Display form of a shared record.
 *
 * [detail] is the metadata shown on the page.
 */
data class SharedRecordUi(
    val id: String,
    val label: String,
    val detail: String,
)
