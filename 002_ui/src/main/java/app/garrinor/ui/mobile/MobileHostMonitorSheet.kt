/*
 * Shows a host's monitor figures in a bottom sheet, in two layers. The first overload takes a
 * ConnectionController, gets a monitor and a clock for it, and unpacks the monitor's fields into
 * the second. The second draws only from plain values, so fixed figures can be fed to it without a
 * connection. It lays a bold title over HostMonitorContent in a scrolling, padded column and
 * leaves closing to MobileBottomSheet through onDismiss.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.monitor_title
import app.garrinor.ui.metrics.HostAlert
import app.garrinor.ui.metrics.HostMetrics
import app.garrinor.ui.metrics.HostMonitorContent
import app.garrinor.ui.metrics.MetricsAvailability
import app.garrinor.ui.metrics.MetricsHistory
import app.garrinor.ui.metrics.rememberHostMonitor
import app.garrinor.ui.metrics.rememberMonitorClock
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** The host monitor of [controller]'s session as a bottom sheet; it polls while it is open. */
@Composable
fun MobileHostMonitorSheet(controller: ConnectionController, onDismiss: () -> Unit) {
    // Every figure passed below is read from this one monitor object.
    val monitor = rememberHostMonitor(controller)
    // nowMs comes from rememberMonitorClock and not from the monitor, so the age of lastPollAtMs
    // is measured against that clock. The alerts are handed on as the entries list, which is what
    // the stateless overload takes.
    MobileHostMonitorSheet(
        metrics = monitor.metrics,
        history = monitor.history,
        uptimeSeconds = monitor.uptimeSeconds,
        uptimeDeltaSeconds = monitor.uptimeDeltaSeconds,
        availability = monitor.availability,
        logLines = monitor.logLines,
        lastPollAtMs = monitor.lastPollAtMs,
        onDismiss = onDismiss,
        nowMs = rememberMonitorClock(),
        alerts = monitor.alerts.entries,
    )
}

/**
 * The host monitor sheet drawn from given figures ([metrics] null until the first sample), as the
 * live sheet and the screenshot previews show it; [nowMs] dates the last poll and the [alerts].
 */
@Composable
fun MobileHostMonitorSheet(
    metrics: HostMetrics?,
    history: MetricsHistory,
    uptimeSeconds: Long,
    uptimeDeltaSeconds: Long,
    availability: MetricsAvailability,
    logLines: List<String>,
    lastPollAtMs: Long,
    onDismiss: () -> Unit,
    nowMs: Long,
    alerts: List<HostAlert> = emptyList(),
) {
    // maxHeightFraction 0.85f caps the sheet's height, and the column inside scrolls when its
    // content is taller than that.
    MobileBottomSheet(onDismiss = onDismiss, maxHeightFraction = 0.85f) {
        // verticalScroll comes before padding, so the 24 dp bottom padding lies inside the
        // scrolled content and shows only at the end of the scroll.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Txt(stringResource(Res.string.monitor_title), color = Garrinor.colors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The arguments are positional, so they must follow HostMonitorContent's parameter
            // order. Here nowMs comes before alerts, which differs from this function's own order.
            HostMonitorContent(
                metrics, history, uptimeSeconds, uptimeDeltaSeconds, availability, logLines, lastPollAtMs, nowMs, alerts,
            )
        }
    }
}
