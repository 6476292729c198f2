/*
 * Draws the confirmations of the production guard and keeps each terminal's guard flag in line
 * with the setting. `ProdConnectDialog` asks before connecting to a production host, and
 * `ProdCommandGate` asks before a held risky command line is sent. `ProdBroadcastDialog` asks
 * before a broadcast reaches production sessions. `ProdGuardSync` turns each live terminal's guard
 * on or off from the setting and the terminal's own policy. `ProdBadge` marks production hosts in
 * lists.
 */
package app.garrinor.ui.host

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.ai.commandRiskReasonText
import app.garrinor.ui.design.ConfirmActionDialog
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.prod_badge
import app.garrinor.ui.generated.resources.prod_broadcast_message
import app.garrinor.ui.generated.resources.prod_broadcast_send
import app.garrinor.ui.generated.resources.prod_broadcast_title
import app.garrinor.ui.generated.resources.prod_command_message
import app.garrinor.ui.generated.resources.prod_command_run
import app.garrinor.ui.generated.resources.prod_command_title
import app.garrinor.ui.generated.resources.prod_connect_command
import app.garrinor.ui.generated.resources.prod_connect_message
import app.garrinor.ui.generated.resources.prod_connect_title
import app.garrinor.ui.generated.resources.shell_connect
import app.garrinor.ui.session.Session
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** Asks before connecting to [request]'s production host; confirming connects, both close it. */
@Composable
fun ProdConnectDialog(request: ProdConnectRequest, onDismiss: () -> Unit) {
    // The message names the host. Only when the request carries a command line does it add that
    // line, and then a risk reason if one is given.
    val message = buildString {
        append(stringResource(Res.string.prod_connect_message, request.host.label))
        request.line?.let { line ->
            append("\n\n").append(stringResource(Res.string.prod_connect_command)).append("\n").append(line)
            request.reason?.let { append("\n").append(commandRiskReasonText(it)) }
        }
    }
    ConfirmActionDialog(
        stringResource(Res.string.prod_connect_title),
        message,
        stringResource(Res.string.shell_connect),
        {
            // The dialog is dismissed before the connect is run.
            onDismiss()
            request.onConfirm()
        },
        onDismiss,
    )
}

/**
 * The production guard's question for [tab]: when one of its panes holds a risky command line,
 * asks whether to run it; running sends it, cancelling drops it.
 */
@Composable
fun ProdCommandGate(tab: Session?) {
    // Picks the first pane holding a command. With no session or no held command, nothing is
    // shown.
    val pane = tab?.panes?.firstOrNull { it.liveTerminal?.held != null } ?: return
    val terminal = pane.liveTerminal ?: return
    // The line comes from `heldAside`; when that is null the dialog shows an empty line.
    val line = terminal.heldAside?.line.orEmpty()
    ConfirmActionDialog(
        stringResource(Res.string.prod_command_title),
        stringResource(Res.string.prod_command_message, pane.displayTitle.ifBlank { pane.subtitle }) + "\n\n" + line +
            (prodDisplayRisk(line)?.assessment?.reason?.let { "\n" + commandRiskReasonText(it) }.orEmpty()),
        stringResource(Res.string.prod_command_run),
        terminal::runHeld,
        terminal::dropHeld,
    )
}

/**
 * Keeps the production guard of every live terminal of [sessions] as the setting says: on for
 * production hosts while [confirmProductionWarnings], off otherwise.
 */
@Composable
fun ProdGuardSync(sessions: SessionsController?, confirmProductionWarnings: Boolean) {
    // Read here, so that a session opening or connecting applies the setting to it.
    val terminals = sessions?.allSessions.orEmpty().mapNotNull { it.liveTerminal }
    // Keyed on the terminal list and the setting, so a change to either runs the loop again.
    LaunchedEffect(terminals, confirmProductionWarnings) {
        // The guard is on only when the setting is on and the terminal's policy marks it
        // production; in every other case it is switched off.
        terminals.forEach { it.productionGuard = confirmProductionWarnings && it.guardPolicy.production }
    }
}

/** The PROD mark beside a production host's name. */
@Composable
fun ProdBadge() {
    // The badge is drawn in the danger colours, with a sunset border and sunset text.
    val shape = RoundedCornerShape(4.dp)
    Txt(
        stringResource(Res.string.prod_badge),
        Modifier
            .clip(shape)
            .background(Garrinor.colors.dangerBg)
            .border(1.dp, Garrinor.colors.sunset, shape)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = Garrinor.colors.sunset,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.6.sp,
    )
}

/** Asks before a broadcast of [command] reaches [productionCount] production sessions. */
@Composable
fun ProdBroadcastDialog(
    command: String,
    productionCount: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The command is shown verbatim below the count, so the user sees exactly what will be sent.
    ConfirmActionDialog(
        stringResource(Res.string.prod_broadcast_title),
        stringResource(Res.string.prod_broadcast_message, productionCount) + "\n\n" + command,
        stringResource(Res.string.prod_broadcast_send),
        onConfirm,
        onDismiss,
    )
}
