package app.garrinor.shared.sync

/** Something changed on the server, as its watch stream tells. */
sealed interface SyncSignal {
    /** The account's records moved on to [cursor]. */
    data class Account(val cursor: Long) : SyncSignal

    /** A team's records or roster changed. */
    data class Team(val teamId: String) : SyncSignal

    /** A team's live session shares changed. */
    data class Shares(val teamId: String) : SyncSignal

    /** This account's team memberships changed. */
    data object Membership : SyncSignal
}
