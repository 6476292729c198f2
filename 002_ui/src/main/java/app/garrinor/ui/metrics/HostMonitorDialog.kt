/*
 * Shows a host's live metrics in a modal card over the workspace, with all figures coming from the
 * state that rememberHostMonitor builds for the controller. The card has a header with the title,
 * the host's label and a close button, and below it a scrolling HostMonitorContent that receives
 * the monitor's fields unchanged. Dismissal always goes through the caller's onDismiss, whether it
 * comes from the scrim or from the button.
 */
package app.garrinor.ui.metrics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.ModalScrim
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.consumeClicks
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.monitor_close
import app.garrinor.ui.generated.resources.monitor_title
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * The desktop's host monitor for the pane toolbar's Monitor action: a dialog over the workspace
 * that polls [controller]'s host for as long as it is open. Escape, a click beside it or Close
 * calls [onDismiss].
 */
@Composable
fun HostMonitorDialog(controller: ConnectionController, onDismiss: () -> Unit) {
    // Each field of this monitor state is handed straight to HostMonitorContent; this dialog
    // doesn't transform any of them.
    val monitor = rememberHostMonitor(controller)
    // The same string serves both as the scrim's label and as the visible heading, so the two
    // always match.
    val title = stringResource(Res.string.monitor_title)
    val shape = RoundedCornerShape(12.dp)
    ModalScrim(onDismiss = onDismiss, label = title) {
        // Modifier order matters here. The outer 20dp padding comes before clip, so it leaves a
        // margin outside the card. Clip, background and border then share the same rounded shape.
        // consumeClicks sits inside the card, so a tap on the card doesn't reach the scrim and
        // dismiss it. widthIn(max = 560) followed by fillMaxWidth fills the window up to 560dp.
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .heightIn(max = 720.dp)
                .fillMaxWidth()
                .padding(20.dp)
                .clip(shape)
                .background(Garrinor.colors.surfaceDeep)
                .border(1.dp, Garrinor.colors.cyan14, shape)
                .consumeClicks()
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The title column takes weight 1, so it absorbs the spare width and the close button
            // stays at the row's end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Txt(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // The label appears only when the controller has a host. It is one line with
                    // an ellipsis, so a long label can't push the close button away.
                    controller.host?.let {
                        Txt(untrustedLabel(it.label), color = Garrinor.colors.dim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The button calls the same onDismiss as the scrim, so every way out ends in the
                // same place.
                IconBtn("close", onDismiss, tooltip = stringResource(Res.string.monitor_close))
            }
            // Only this content scrolls; the header stays in place while the card is capped at
            // 720dp. The clock value is passed next to lastPollAtMs, so the content gets two
            // millisecond times to compare.
            HostMonitorContent(
                metrics = monitor.metrics,
                history = monitor.history,
                uptimeSeconds = monitor.uptimeSeconds,
                uptimeDeltaSeconds = monitor.uptimeDeltaSeconds,
                availability = monitor.availability,
                logLines = monitor.logLines,
                lastPollAtMs = monitor.lastPollAtMs,
                nowMs = rememberMonitorClock(),
                alerts = monitor.alerts.entries,
                modifier = Modifier.verticalScroll(rememberScrollState()),
            )
        }
    }
}
