package app.garrinor.ui.teams

/** A shareable item a sync-scope can receive. */
data class ShareItem(val id: String, val label: String, val detail: String)
