/*
 * Holds what the tunnels screen and TunnelManager share: the editor's draft, the reasons a host
 * can't be used along with their display text, and the fixed column widths and header cell of the
 * wide tunnels table.
 */
package app.garrinor.ui.tunnel

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.tunnel.TunnelDirection
import app.garrinor.ui.connection.JumpChainProblem
import app.garrinor.ui.connection.jumpProblemText
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.ports_unavailable_credential
import app.garrinor.ui.generated.resources.ports_unavailable_host
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** A tunnel as the editor saves it: [id] is null for a new one; Dynamic has no destination. */
data class TunnelDraft(
    val id: String?,
    val label: String,
    val hostId: String,
    val direction: TunnelDirection,
    val bindHost: String,
    val bindPort: Int,
    val destHost: String?,
    val destPort: Int?,
    val autostart: Boolean = false,
)

/** Why a tunnel's host can't be connected to. */
sealed interface TunnelUnavailable {
    data object HostNotFound : TunnelUnavailable

    /** The host has no saved credential; a tunnel runs unattended and can't ask for one. */
    data object NoCredential : TunnelUnavailable

    /**
     * A jump chain problem is wrapped as it is, so its text comes from jumpProblemText and not
     * from the tunnel strings.
     */
    data class Jump(val problem: JumpChainProblem) : TunnelUnavailable
}

/**
 * Maps each reason to its message. The when is exhaustive over the sealed type, so adding a reason
 * requires a branch here.
 */
@Composable
fun tunnelUnavailableText(reason: TunnelUnavailable): String = when (reason) {
    TunnelUnavailable.HostNotFound -> stringResource(Res.string.ports_unavailable_host)
    TunnelUnavailable.NoCredential -> stringResource(Res.string.ports_unavailable_credential)
    is TunnelUnavailable.Jump -> jumpProblemText(reason.problem)
}

// Fixed column widths of the tunnels table; the name, listen and target columns share the rest.
internal val TYPE_WIDTH = 80.dp
/**
 * TunnelRow gives its cells these widths, so header cells laid out with the same widths line up
 * over them.
 */
internal val ARROW_WIDTH = 22.dp
internal val HOST_WIDTH = 140.dp
internal val TRAFFIC_WIDTH = 130.dp
internal val STATUS_WIDTH = 110.dp
internal val ACTIONS_WIDTH = 96.dp

/** A column title of the tunnels table; [end] aligns it to the right, over numbers. */
@Composable
fun HeaderCell(text: String, modifier: Modifier = Modifier, end: Boolean = false) {
    // The title is uppercased and kept to one line. end right-aligns it, which suits columns such
    // as traffic whose values are right-aligned.
    Box(modifier, contentAlignment = if (end) Alignment.CenterEnd else Alignment.CenterStart) {
        Txt(
            text.uppercase(),
            color = Garrinor.colors.faint,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.6.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
