package app.garrinor.ui.share

/** How long, in milliseconds, to wait for the goodbye when ending a share. */
internal const val GOODBYE_TIMEOUT_MS: Long = 3_000
