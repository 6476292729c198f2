package app.garrinor.ui.teams

/** How long ago the last sync happened, in a single unit. */
internal sealed interface SyncedAgo {
    /**
     * Each variant carries a whole count in its own unit.
     */
    data class Seconds(val value: Long) : SyncedAgo

    data class Minutes(val value: Long) : SyncedAgo

    data class Hours(val value: Long) : SyncedAgo

    data class Days(val value: Long) : SyncedAgo
}
