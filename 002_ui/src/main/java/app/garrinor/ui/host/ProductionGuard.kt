package app.garrinor.ui.host

import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garrinor.shared.ai.CommandRisk
import app.garrinor.shared.ai.CommandRiskAssessment
import app.garrinor.shared.ai.CommandRiskReason
import app.garrinor.shared.ai.assessCommandRisk
import app.garrinor.shared.host.Host
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.session.Session
import app.garrinor.ui.theme.Garrinor

/** The tags that mark a production host, in any case, with or without a leading `#`. */
private val PRODUCTION_TAGS = setOf("prod", "production")

/** Whether [host] is a production host: one of its tags is `prod` or `production`. */
fun isProdHost(host: Host): Boolean =
    host.tags.any { it.trim().removePrefix("#").lowercase() in PRODUCTION_TAGS }

/** A command line and how risky the one risk classifier finds it. */
data class ProdRisk(val line: String, val assessment: CommandRiskAssessment)

/** [line]'s risk as the production dialogs show it; null when it is not risky. */
fun prodDisplayRisk(line: String): ProdRisk? =
    assessCommandRisk(line).takeIf { it.risk != CommandRisk.None }?.let { ProdRisk(line, it) }

/**
 * A production connect waiting for the user's word: [onConfirm] connects. [line] is the command
 * the connect will run, as shown (secrets masked), and [reason] why that command is risky.
 */
data class ProdConnectRequest(
    val host: Host,
    val onConfirm: () -> Unit,
    val line: String? = null,
    val reason: CommandRiskReason? = null,
)

/**
 * Runs [connect] at once for an ordinary host and returns null; for a production host it returns
 * the request to confirm first, and [connect] waits for that.
 */
fun prodConnectGate(
    host: Host,
    line: String? = null,
    reason: CommandRiskReason? = null,
    connect: () -> Unit,
): ProdConnectRequest? {
    if (!isProdHost(host)) {
        connect()
        return null
    }
    return ProdConnectRequest(host, connect, line, reason)
}

/** Whether a pane of [tab] holds a command line for the production guard's question. */
fun prodGuardDialogOpen(tab: Session?): Boolean = tab?.panes?.any { it.liveTerminal?.held != null } == true

/** Whether the saved host with [hostId] is a production host. */
@Composable
fun isProdHostId(hostId: String?): Boolean {
    val hosts = LocalHosts.current
    return hostId != null && hosts?.find(hostId)?.let(::isProdHost) == true
}

/** [isProdHostId] as a lookup, for lists of panes. */
@Composable
fun rememberProductionLookup(): (String) -> Boolean {
    val hosts = LocalHosts.current
    return remember(hosts) {
        { hostId: String -> hosts?.find(hostId)?.let(::isProdHost) == true }
    }
}

/** The warning frame around a production host's terminal. */
@Composable
fun Modifier.prodOutline(production: Boolean): Modifier =
    if (production) border(2.dp, Garrinor.colors.sunset) else this
