package app.garrinor.ui.teams

import app.garrinor.shared.sync.AccountSummary

/**
 * What this device knows about a sync server:
 *
 *  * [endpoint] is the server address this device uses.
 *  * [summary] is the server's account snapshot, if one was read.
 */
internal data class ServerFacts(val endpoint: String?, val summary: AccountSummary?)
