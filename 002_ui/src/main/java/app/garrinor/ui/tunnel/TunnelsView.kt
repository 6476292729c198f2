/*
 * Draws the tunnels screen: a toolbar that switches one optional panel (the editor, the service
 * scan or the autostart list), then one row per saved tunnel. Every change goes through the
 * TunnelManager taken from LocalTunnels. The screen recomposes from the manager's state fields:
 * tunnels, status, throughput and scans. The editor builds a TunnelDraft that the manager saves.
 * The service panel runs a scan and turns a listed service into a prefilled draft for the editor.
 * In compact mode the rows come from the mobile row composable and the editor fields stack.
 */
package app.garrinor.ui.tunnel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.usesSshAuth
import app.garrinor.shared.tunnel.Tunnel
import app.garrinor.shared.tunnel.TunnelDirection
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalTunnels
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.DropdownField
import app.garrinor.ui.design.FieldLabel
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Toggle
import app.garrinor.ui.design.ToggleRow
import app.garrinor.ui.design.Txt
import app.garrinor.ui.forward.humanRate
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.ports_autostart
import app.garrinor.ui.generated.resources.ports_autostart_hint
import app.garrinor.ui.generated.resources.ports_delete
import app.garrinor.ui.generated.resources.ports_dir_dynamic
import app.garrinor.ui.generated.resources.ports_dir_local
import app.garrinor.ui.generated.resources.ports_dir_remote
import app.garrinor.ui.generated.resources.ports_edit
import app.garrinor.ui.generated.resources.ports_empty
import app.garrinor.ui.generated.resources.ports_field_bind_host
import app.garrinor.ui.generated.resources.ports_field_bind_port
import app.garrinor.ui.generated.resources.ports_field_dest_host
import app.garrinor.ui.generated.resources.ports_field_dest_port
import app.garrinor.ui.generated.resources.ports_field_direction
import app.garrinor.ui.generated.resources.ports_field_host
import app.garrinor.ui.generated.resources.ports_field_label
import app.garrinor.ui.generated.resources.ports_forward_service
import app.garrinor.ui.generated.resources.ports_invalid
import app.garrinor.ui.generated.resources.ports_new
import app.garrinor.ui.generated.resources.ports_pick_host
import app.garrinor.ui.generated.resources.ports_save
import app.garrinor.ui.generated.resources.ports_scan
import app.garrinor.ui.generated.resources.ports_scan_empty
import app.garrinor.ui.generated.resources.ports_scan_unsupported
import app.garrinor.ui.generated.resources.ports_scanning
import app.garrinor.ui.generated.resources.ports_services
import app.garrinor.ui.generated.resources.ports_socks
import app.garrinor.ui.generated.resources.ports_start
import app.garrinor.ui.generated.resources.ports_status_failed
import app.garrinor.ui.generated.resources.ports_status_running
import app.garrinor.ui.generated.resources.ports_status_starting
import app.garrinor.ui.generated.resources.ports_status_stopped
import app.garrinor.ui.generated.resources.ports_stop
import app.garrinor.ui.generated.resources.ports_title
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.host.rowLabel
import app.garrinor.ui.mobile.MobileTunnelRow
import app.garrinor.ui.mobile.MockTunnel
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * The port forwards: a table of the saved tunnels with their traffic and state, started and
 * stopped from their rows; an editor for new and changed ones, a scan of the services a host
 * listens on (each a click away from a forward), and the autostart choices. Reads [LocalTunnels]
 * and [LocalHosts]. [compact] lays each tunnel out as a phone's row, under a pushed screen's title.
 */
@Composable
fun TunnelsView(compact: Boolean = false) {
    // Without a tunnel manager the screen draws nothing.
    val manager = LocalTunnels.current ?: return
    // Only hosts whose connection type uses SSH auth are offered, since tunnels run over SSH
    // sessions.
    val hosts = LocalHosts.current?.hosts.orEmpty().filter { it.connectionType.usesSshAuth }
    // Re-reads the vault when the screen appears or the manager changes, so tunnels written since
    // the last read show up.
    LaunchedEffect(manager) { manager.reload() }
    // At most one panel shows at a time, and each toolbar button toggles its own panel.
    var panel by remember { mutableStateOf(TunnelPanel.None) }
    // The tunnel being edited, or a new one's starting values.
    var editing by remember { mutableStateOf<TunnelDraft?>(null) }
    // A null draft opens an empty editor for a new tunnel.
    val openEditor = { draft: TunnelDraft? ->
        editing = draft
        panel = TunnelPanel.Editor
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The title shows only in the wide layout; in compact mode the pushed screen's own
            // title stands in.
            if (!compact) Txt(stringResource(Res.string.ports_title), Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            PanelButton(TunnelRadarIcon, stringResource(Res.string.ports_services), panel == TunnelPanel.Services) {
                // Clicking the button of the open panel closes it; clicking another button
                // replaces the panel.
                panel = if (panel == TunnelPanel.Services) TunnelPanel.None else TunnelPanel.Services
            }
            PanelButton(TunnelBoltIcon, stringResource(Res.string.ports_autostart), panel == TunnelPanel.Autostart) {
                panel = if (panel == TunnelPanel.Autostart) TunnelPanel.None else TunnelPanel.Autostart
            }
            PrimaryButton(stringResource(Res.string.ports_new), { openEditor(null) }, Modifier.testTag("ports.new"), icon = "add")
        }
        when (panel) {
            // Saving closes the panel. The manager restarts the tunnel if it was not stopped.
            TunnelPanel.Editor -> TunnelEditor(editing, hosts, compact, onSave = { manager.save(it); panel = TunnelPanel.None }, onCancel = { panel = TunnelPanel.None })
            TunnelPanel.Services -> ServicesPanel(manager, hosts) { host, service, label ->
                openEditor(
                    TunnelDraft(
                        null, label, host.id, TunnelDirection.Local, "127.0.0.1", service.port,
                        service.bindAddress.takeUnless { it == "*" || it == "0.0.0.0" || it == "::" } ?: "127.0.0.1", service.port,
                    ),
                )
            }
            TunnelPanel.Autostart -> AutostartPanel(manager)
            TunnelPanel.None -> Unit
        }
        // Header cells appear only in the wide table; compact rows carry their own labels.
        if (!compact) Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), content = TunnelHeaderCells)
        if (!compact) HLine()
        // An empty list shows a hint in place of rows.
        if (manager.tunnels.isEmpty()) Txt(stringResource(Res.string.ports_empty), color = Garrinor.colors.dim, fontSize = 12.5.sp)
        // Host names are looked up for each row, and a tunnel whose host can't be found shows a
        // dash.
        manager.tunnels.forEach { tunnel ->
            TunnelRow(
                tunnel,
                hostName = LocalHosts.current?.find(tunnel.hostId)?.let(::rowLabel) ?: "—",
                status = manager.statusOf(tunnel.id),
                traffic = manager.throughput[tunnel.id],
                onStart = { manager.start(tunnel.id) },
                onStop = { manager.stop(tunnel.id) },
                onEdit = { openEditor(tunnel.toDraft()) },
                onDelete = { manager.delete(tunnel.id) },
                compact,
            )
        }
    }
}

@Composable
private fun PanelButton(icon: @Composable () -> Unit, label: String, on: Boolean, onClick: () -> Unit) {
    // When on is set, the border turns cyan to mark the open panel.
    val shape = RoundedCornerShape(7.dp)
    Row(
        Modifier.clip(shape).border(1.dp, if (on) Garrinor.colors.cyan else Garrinor.colors.lineStrong, shape)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Txt(label, fontSize = 12.5.sp)
    }
}

/**
 * Exhaustive over TunnelDirection, so every direction has a label both in the rows and in the
 * editor dropdown.
 */
@Composable
private fun directionLabel(direction: TunnelDirection): String = stringResource(
    when (direction) {
        TunnelDirection.Local -> Res.string.ports_dir_local
        TunnelDirection.Remote -> Res.string.ports_dir_remote
        TunnelDirection.Dynamic -> Res.string.ports_dir_dynamic
    },
)

@Composable
private fun TunnelRow(
    tunnel: Tunnel,
    hostName: String,
    status: TunnelStatus,
    traffic: ThroughputSample?,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    compact: Boolean,
) {
    val mono = LocalFonts.current.mono
    // A running tunnel shows the port that was actually bound, so a bind port of 0 shows the port
    // picked. Any other status shows the saved port.
    val port = (status as? TunnelStatus.Running)?.boundPort ?: tunnel.bindPort
    // Dynamic tunnels have no destination, so the SOCKS label stands in its place.
    val dest = if (tunnel.direction == TunnelDirection.Dynamic) stringResource(Res.string.ports_socks) else "${tunnel.destHost}:${tunnel.destPort}"
    // Starting counts as on, so a starting tunnel offers Stop, and Stop cancels the start.
    val on = status is TunnelStatus.Running || status == TunnelStatus.Starting
    if (compact) {
        // The listen address uses the displayed port, so a running tunnel saved with port 0 shows
        // its bound port here too.
        val row = MockTunnel(directionLabel(tunnel.direction), hostName, "${tunnel.bindHost}:$port", "→", dest, tunnel.direction == TunnelDirection.Dynamic, on)
        // Compact mode hands everything to the mobile row and returns. Its single toggle action
        // stops or starts the tunnel according to on.
        return MobileTunnelRow(tunnel.label, row, if (on) onStop else onStart, onEdit, onDelete, Modifier.testTag("ports.row.${tunnel.id}"))
    }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(7.dp)).background(Garrinor.colors.surface)
            .testTag("ports.row.${tunnel.id}").padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label and the two address columns take weights and share the width left over by the
        // fixed columns.
        Txt(tunnel.label, Modifier.weight(1.0f), fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Txt(directionLabel(tunnel.direction), Modifier.width(TYPE_WIDTH), color = Garrinor.colors.dim, fontSize = 11.5.sp)
        Txt("${tunnel.bindHost}:$port", Modifier.weight(1.1f), fontSize = 12.sp, fontFamily = mono, maxLines = 1)
        Box(Modifier.width(ARROW_WIDTH)) { Sym("arrow_forward", 14.sp, Garrinor.colors.faint) }
        Txt(dest, Modifier.weight(1.1f), fontSize = 12.sp, fontFamily = mono, maxLines = 1)
        Txt(hostName, Modifier.width(HOST_WIDTH), color = Garrinor.colors.dim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Traffic is right-aligned in a fixed width. A dash shows while there is no sample for the
        // tunnel.
        Box(Modifier.width(TRAFFIC_WIDTH), contentAlignment = Alignment.CenterEnd) {
            Txt(
                traffic?.let { "↑ ${humanRate(it.up)}  ↓ ${humanRate(it.down)}" } ?: "—",
                Modifier.testTag("ports.traffic.${tunnel.id}"), color = Garrinor.colors.dim, fontSize = 11.sp, fontFamily = mono, maxLines = 1,
            )
        }
        Box(Modifier.width(STATUS_WIDTH)) { StatusLabel(status) }
        Row(Modifier.width(ACTIONS_WIDTH), horizontalArrangement = Arrangement.End) {
            if (on) {
                IconBtn("stop", onStop, size = 24, glyphSize = 15.sp, tooltip = stringResource(Res.string.ports_stop))
            } else {
                IconBtn("play_arrow", onStart, Modifier.testTag("ports.start.${tunnel.id}"), size = 24, glyphSize = 15.sp, tooltip = stringResource(Res.string.ports_start))
            }
            IconBtn("edit", onEdit, size = 24, glyphSize = 14.sp, tooltip = stringResource(Res.string.ports_edit))
            // Delete acts at once; the manager stops the tunnel before it removes the tunnel from
            // the vault.
            IconBtn("delete", onDelete, size = 24, glyphSize = 14.sp, tooltip = stringResource(Res.string.ports_delete))
        }
    }
}

@Composable
private fun StatusLabel(status: TunnelStatus) {
    // A failure shows the host reason's text first, then the error message, then a generic failed
    // label when the message is blank.
    val (text, color) = when (status) {
        TunnelStatus.Stopped -> stringResource(Res.string.ports_status_stopped) to Garrinor.colors.faint
        TunnelStatus.Starting -> stringResource(Res.string.ports_status_starting) to Garrinor.colors.dim
        is TunnelStatus.Running -> stringResource(Res.string.ports_status_running) to Garrinor.colors.moss
        is TunnelStatus.Failed -> (status.reason?.let { tunnelUnavailableText(it) } ?: status.message.ifBlank { stringResource(Res.string.ports_status_failed) }) to Garrinor.colors.sunset
    }
    // Two lines give longer failure messages room before they are cut off.
    Txt(text, color = color, fontSize = 11.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

/** A new tunnel or a change of [initial]: its fields as typed, checked by [buildTunnelDraft]. */
@Composable
private fun TunnelEditor(initial: TunnelDraft?, hosts: List<Host>, compact: Boolean, onSave: (TunnelDraft) -> Unit, onCancel: () -> Unit) {
    // Every field is keyed on initial, so opening another tunnel, or a new one, resets the form
    // instead of keeping the old input.
    var label by remember(initial) { mutableStateOf(initial?.label.orEmpty()) }
    // A new tunnel defaults to the first SSH host, or to null when there are no hosts.
    var hostId by remember(initial) { mutableStateOf(initial?.hostId ?: hosts.firstOrNull()?.id) }
    var direction by remember(initial) { mutableStateOf(initial?.direction ?: TunnelDirection.Local) }
    var bindHost by remember(initial) { mutableStateOf(initial?.bindHost ?: "127.0.0.1") }
    // Ports are edited as text and only turned into numbers through buildTunnelDraft.
    var bindPort by remember(initial) { mutableStateOf(initial?.bindPort?.toString().orEmpty()) }
    var destHost by remember(initial) { mutableStateOf(initial?.destHost ?: "127.0.0.1") }
    var destPort by remember(initial) { mutableStateOf(initial?.destPort?.toString().orEmpty()) }
    var autostart by remember(initial) { mutableStateOf(initial?.autostart ?: false) }
    // Rebuilt on every recomposition. Null means the fields don't form a tunnel, which shows the
    // invalid note and disables Save. autostart is copied in afterwards because buildTunnelDraft
    // doesn't take it.
    val draft = buildTunnelDraft(initial?.id, label, hostId, direction, bindHost, bindPort, destHost, destPort)?.copy(autostart = autostart)
    PanelCard {
        EditorRow(compact, { Field(Res.string.ports_field_label, Modifier.weight(1f)) { ModalTextField(label, { label = it }, "postgres", Modifier.testTag("ports.label")) } }) {
            Field(Res.string.ports_field_host, Modifier.weight(1f)) {
                // An id with no matching host shows the pick-a-host text.
                DropdownField(hostId, hosts.map { it.id }, { id -> hosts.firstOrNull { it.id == id }?.let(::rowLabel) ?: stringResource(Res.string.ports_pick_host) }, { hostId = it })
            }
            Field(Res.string.ports_field_direction, Modifier.width(130.dp)) {
                DropdownField(direction, TunnelDirection.entries, { directionLabel(it) }, { direction = it })
            }
        }
        // The destination row is left out for Dynamic, but destHost and destPort keep their typed
        // values.
        EditorRow(compact, {
            Field(Res.string.ports_field_bind_host, Modifier.weight(1f)) { ModalTextField(bindHost, { bindHost = it }, "127.0.0.1") }
            Field(Res.string.ports_field_bind_port, Modifier.width(110.dp)) { ModalTextField(bindPort, { bindPort = it }, "0", Modifier.testTag("ports.bindPort"), keyboardType = KeyboardType.Number) }
        }, direction != TunnelDirection.Dynamic) {
            Field(Res.string.ports_field_dest_host, Modifier.weight(1f)) { ModalTextField(destHost, { destHost = it }, "127.0.0.1") }
            Field(Res.string.ports_field_dest_port, Modifier.width(110.dp)) { ModalTextField(destPort, { destPort = it }, "5432", Modifier.testTag("ports.destPort"), keyboardType = KeyboardType.Number) }
        }
        // Flips the flag in the form only; it reaches the vault when the draft is saved.
        ToggleRow(stringResource(Res.string.ports_autostart_hint), autostart, { autostart = !autostart })
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            if (draft == null) Txt(stringResource(Res.string.ports_invalid), Modifier.weight(1f), color = Garrinor.colors.faint, fontSize = 11.5.sp)
            CancelButton(stringResource(Res.string.shell_cancel), onCancel)
            // draft?.let also guards the click, so Save does nothing while the draft is invalid.
            PrimaryButton(stringResource(Res.string.ports_save), { draft?.let(onSave) }, Modifier.testTag("ports.save"), enabled = draft != null)
        }
    }
}

/**
 * [first], then [rest] when [withRest], in one row; on a phone ([compact]) [rest] takes a row of its
 * own, so each field shows what is typed.
 */
@Composable
private fun EditorRow(compact: Boolean, first: @Composable RowScope.() -> Unit, withRest: Boolean = true, rest: @Composable RowScope.() -> Unit) {
    val gap = Arrangement.spacedBy(12.dp)
    // In the wide layout both groups share one row, and the return ends the function there.
    if (!compact) return Row(horizontalArrangement = gap) { first(); if (withRest) rest() }
    Row(horizontalArrangement = gap, content = first)
    // In compact mode rest gets a row of its own, or no row when withRest is false.
    if (withRest) Row(horizontalArrangement = gap, content = rest)
}

/** Scans a host for what listens there; a service is a click away from a forward to it. */
@Composable
private fun ServicesPanel(manager: TunnelManager, hosts: List<Host>, onForward: (Host, ListeningService, String) -> Unit) {
    // Starts on the first host. The choice is kept only while the panel stays in the composition.
    var hostId by remember { mutableStateOf(hosts.firstOrNull()?.id) }
    val host = hosts.firstOrNull { it.id == hostId }
    PanelCard {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                DropdownField(hostId, hosts.map { it.id }, { id -> hosts.firstOrNull { it.id == id }?.let(::rowLabel) ?: stringResource(Res.string.ports_pick_host) }, { hostId = it })
            }
            // Starts a scan for the chosen host; its result is stored per host in manager.scans.
            GhostButton(stringResource(Res.string.ports_scan), { hostId?.let(manager::scanServices) }, icon = "radar")
        }
        // Each host keeps its last scan, so switching hosts shows that host's result, or nothing
        // if it was never scanned.
        when (val scan = hostId?.let { manager.scans[it] } ?: ServiceScanState.Idle) {
            ServiceScanState.Idle -> Unit
            ServiceScanState.Scanning -> Txt(stringResource(Res.string.ports_scanning), color = Garrinor.colors.dim, fontSize = 12.sp)
            ServiceScanState.Unsupported -> Txt(stringResource(Res.string.ports_scan_unsupported), color = Garrinor.colors.dim, fontSize = 12.sp)
            is ServiceScanState.Failed -> Txt(serviceScanFailureText(scan), color = Garrinor.colors.sunset, fontSize = 12.sp)
            is ServiceScanState.Ready -> {
                // An empty result shows the empty note, and the loop below then draws nothing.
                if (scan.services.isEmpty()) Txt(stringResource(Res.string.ports_scan_empty), color = Garrinor.colors.dim, fontSize = 12.sp)
                // The label from serviceLabel also becomes the new tunnel's label when the service
                // is forwarded.
                scan.services.forEach { service ->
                    val label = serviceLabel(service)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Txt(label, Modifier.weight(1f), fontSize = 12.5.sp)
                        Txt("${service.bindAddress}:${service.port}", color = Garrinor.colors.dim, fontSize = 12.sp, fontFamily = LocalFonts.current.mono)
                        // Forward buttons need the host object, so when the chosen id matches no
                        // host the services are listed without them.
                        if (host != null) GhostButton(stringResource(Res.string.ports_forward_service), { onForward(host, service, label) })
                    }
                }
            }
        }
    }
}

/** Which tunnels start on their own when the vault opens. */
@Composable
private fun AutostartPanel(manager: TunnelManager) {
    PanelCard {
        Txt(stringResource(Res.string.ports_autostart_hint), color = Garrinor.colors.dim, fontSize = 12.sp)
        // Each toggle writes the flipped flag to the vault at once, unlike the editor's toggle.
        manager.tunnels.forEach { tunnel ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Txt(tunnel.label, Modifier.weight(1f), fontSize = 12.5.sp)
                // The tunnel label doubles as the toggle's content description.
                Toggle(tunnel.autostart, { manager.setAutostart(tunnel.id, !tunnel.autostart) }, contentDescription = tunnel.label)
            }
        }
    }
}

@Composable
private fun PanelCard(content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(Garrinor.colors.surface).border(1.dp, Garrinor.colors.line, shape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

@Composable
private fun Field(label: org.jetbrains.compose.resources.StringResource, modifier: Modifier, content: @Composable () -> Unit) {
    Column(modifier) {
        // Labels are uppercased here, so the string resources keep normal case.
        FieldLabel(stringResource(label).uppercase(), top = 0.dp)
        content()
    }
}
