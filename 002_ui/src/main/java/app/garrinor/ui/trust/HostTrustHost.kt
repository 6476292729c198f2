/*
 * Shows a modal dialog for a host key that awaits a trust decision, and sends the decision back to
 * the controller. It collects the controller's pending question as state, so the dialog appears
 * when a question is set and disappears once the question is cleared. Each answer carries the
 * question's id, so accept and refuse apply to the question that was shown.
 */
package app.garrinor.ui.trust

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.DialogCard
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.sanitizeServerText
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.trust_accept
import app.garrinor.ui.generated.resources.trust_fingerprint
import app.garrinor.ui.generated.resources.trust_hop
import app.garrinor.ui.generated.resources.trust_message
import app.garrinor.ui.generated.resources.trust_refuse
import app.garrinor.ui.generated.resources.trust_title
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * The host-key question: while [controller] has a new host key waiting, shows the host and the
 * key's fingerprint and asks whether to trust it. Dismissing refuses.
 */
@Composable
fun HostTrustHost(controller: HostTrustPromptController?) {
    // With no controller there is no flow to watch, and nothing is composed.
    val pending = controller?.pending ?: return
    val question by pending.collectAsState()
    // A null question means nothing awaits a decision, so the dialog leaves the composition.
    val q = question ?: return
    val request = q.request
    // Serves both as the card's dismiss action and as the refuse button, so every way of closing
    // the dialog other than accepting refuses the key.
    val refuse = { controller.refuse(q.id) }
    DialogCard(stringResource(Res.string.trust_title), refuse, maxWidth = 460.dp, spacing = 8.dp) {
        // Host and port come from the connection request. They go through sanitizeServerText
        // before they are put into the message.
        val endpoint = sanitizeServerText("${request.host}:${request.port}", 200, false)
        Txt(
            stringResource(Res.string.trust_message, endpoint),
            color = Garrinor.colors.dim,
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
        )
        // The extra trust_hop line shows only when request.hop is set.
        if (request.hop) Txt(stringResource(Res.string.trust_hop), color = Garrinor.colors.dim, fontSize = 12.5.sp)
        Txt(
            stringResource(Res.string.trust_fingerprint, request.keyType),
            Modifier.padding(top = 8.dp),
            color = Garrinor.colors.faint,
            fontSize = 11.sp,
        )
        // The fingerprint is drawn in monospace, in a full-width rounded box on the background
        // colour, apart from the dim message text.
        Txt(
            request.fingerprint,
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(7.dp))
                .background(Garrinor.colors.bg)
                .padding(horizontal = 11.dp, vertical = 9.dp),
            color = Garrinor.colors.cyanBright,
            fontSize = 12.sp,
            fontFamily = LocalFonts.current.mono,
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CancelButton(stringResource(Res.string.trust_refuse), refuse, Modifier.testTag("form.cancel"))
            // Accepting passes q.id, so the answer applies to this question and not to one that
            // arrives later.
            PrimaryButton(stringResource(Res.string.trust_accept), { controller.accept(q.id) }, Modifier.testTag("form.save"))
        }
    }
}
