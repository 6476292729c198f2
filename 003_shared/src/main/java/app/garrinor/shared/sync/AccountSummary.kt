package app.garrinor.shared.sync

/** What a sync server holds for an account: its id and how many devices are linked to it. */
data class AccountSummary(val accountId: String, val devices: Int)
