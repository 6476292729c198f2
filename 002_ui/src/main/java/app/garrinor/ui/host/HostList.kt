/*
 * Draws the rail's host list for one section and turns clicks and drags on its rows into connects
 * and group moves. The hosts come from the `LocalHosts` controller. They are filtered by section
 * and by the search query, then laid out as Recent first, then the named groups sorted by name,
 * then the hosts without a group. One `HostDragState` is shared by every row: tracked rows report
 * their window bounds to it, a drag updates it, and when the drag ends the controller's
 * `moveToGroup` is called. Each row's status dot is worked out from the live sessions in
 * `LocalSessions`. Whether one click or two connects comes from `LocalHostClickConnectMode`.
 */
package app.garrinor.ui.host

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.host.Host
import app.garrinor.ui.app.HostClickConnectMode
import app.garrinor.ui.app.LocalConnectHost
import app.garrinor.ui.app.LocalHostClickConnectMode
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalSessions
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.connection.connectionSubtitle
import app.garrinor.ui.design.FolderCollapse
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.hosts_delete
import app.garrinor.ui.generated.resources.hosts_duplicate
import app.garrinor.ui.generated.resources.hosts_edit
import app.garrinor.ui.generated.resources.hosts_empty
import app.garrinor.ui.generated.resources.hosts_group_edit
import app.garrinor.ui.generated.resources.hosts_import_rdp
import app.garrinor.ui.generated.resources.hosts_import_ssh_config
import app.garrinor.ui.generated.resources.hosts_new
import app.garrinor.ui.generated.resources.hosts_no_group
import app.garrinor.ui.generated.resources.hosts_recent
import app.garrinor.ui.generated.resources.hosts_search
import app.garrinor.ui.terminal.ConnectClickCollector
import app.garrinor.ui.terminal.HostRowDisposeEffect
import app.garrinor.ui.terminal.detectDoubleClick
import app.garrinor.ui.theme.Garrinor
import kotlin.jvm.internal.Ref
import org.jetbrains.compose.resources.stringResource

/** What a host row is called: its label, else its address. */
fun rowLabel(host: Host): String = host.label.ifBlank { host.address }

/** On while a pane of the host is connected, Warn when one failed, Off otherwise. */
@Composable
private fun hostStatus(host: Host): HostStatus {
    // Panes of this host from every open session; with no sessions controller the list is empty
    // and the host reads as Off.
    val panes = LocalSessions.current?.allSessions.orEmpty().filter { it.hostId == host.id }
    return when {
        // Connected is checked before Error, so a host with one connected pane and one failed pane
        // shows On.
        panes.any { it.controller.uiState is ConnectionUiState.Connected } -> HostStatus.On
        panes.any { it.controller.uiState is ConnectionUiState.Error } -> HostStatus.Warn
        else -> HostStatus.Off
    }
}

/**
 * The hosts of [section] as the rail shows them: the [recentHostIds] first, then each group, then
 * the hosts without one; a search filters all three. A click (or a double click, as the settings
 * say) connects through the shell's [LocalConnectHost]; a row dropped onto another moves into its
 * group. [onGroup] opens the rename/delete dialog of a group; a click on a group's header folds it
 * through [collapse] when given; the imports appear when given.
 */
@Composable
fun HostList(
    section: HostSection,
    recentHostIds: List<String>,
    onNew: () -> Unit,
    onEdit: (Host) -> Unit,
    onDuplicate: (Host) -> Unit,
    onDelete: (Host) -> Unit,
    modifier: Modifier = Modifier,
    onGroup: ((String) -> Unit)? = null,
    onImportSshConfig: (() -> Unit)? = null,
    onImportRdpFile: (() -> Unit)? = null,
    collapse: FolderCollapse? = null,
) {
    // Nullable: with no controller every list below is empty and no reload is run.
    val controller = LocalHosts.current
    // The list is mounted once the vault is open: read what it holds now.
    LaunchedEffect(controller) { controller?.reload() }
    // The search text lives only in this composition; it is not saved and starts empty each time
    // the list is mounted.
    var query by remember { mutableStateOf("") }
    // One drag state for the whole list, so a row being dragged can find its drop target among the
    // other rows.
    val dragState = remember { HostDragState() }
    val inSection = controller?.hosts.orEmpty().filter { sectionOf(it.connectionType) == section }
    val shown = inSection.filter { matchesQuery(it, query) }
    // Keeps the order of `recentHostIds` and drops ids that are not in `shown` (another section,
    // filtered out by the search, or gone). For example, ids ["b","x"] with only b shown give [b].
    // A recent host is also listed again under its group.
    val recent = recentHostIds.mapNotNull { id -> shown.firstOrNull { it.id == id } }
    // Group names are trimmed, and a blank name counts as none, so "Prod " and "Prod" share one
    // header and a group of spaces falls in with the ungrouped hosts.
    val grouped = shown.groupBy { it.group?.trim()?.ifEmpty { null } }

    Column(modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                ModalTextField(query, { query = it }, stringResource(Res.string.hosts_search), leadingIcon = "search")
            }
            PrimaryButton(stringResource(Res.string.hosts_new), onNew, Modifier.testTag("hosts.new"), icon = "add")
        }
        // The import row appears only when at least one import callback is given.
        if (onImportSshConfig != null || onImportRdpFile != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                onImportSshConfig?.let { GhostButton(stringResource(Res.string.hosts_import_ssh_config), it, icon = "upload_file") }
                onImportRdpFile?.let { GhostButton(stringResource(Res.string.hosts_import_rdp), it, icon = "upload_file") }
            }
        }
        // The scrolling part takes all the height left below the search and import rows.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Shown when the section or the search leaves no host. The headers below then draw
            // nothing either, because every list is empty.
            if (shown.isEmpty()) {
                Txt(stringResource(Res.string.hosts_empty), Modifier.padding(vertical = 12.dp), color = Garrinor.colors.dim, fontSize = 12.5.sp)
            }
            // The key prefix keeps a host's row under Recent apart from its row in its group, so
            // the same id gives two distinct keys. Only unprefixed rows are tracked as drop
            // targets, so each host registers its bounds once.
            val rows = @Composable { hosts: List<Host>, keyPrefix: String ->
                hosts.forEach { host ->
                    key(keyPrefix + host.id) {
                        HostRow(host, dragState, onEdit, onDuplicate, onDelete, track = keyPrefix.isEmpty())
                    }
                }
            }
            // The Recent header gets no edit button and no fold toggle.
            if (recent.isNotEmpty()) {
                GroupHeader(stringResource(Res.string.hosts_recent), recent.size, null)
                rows(recent, "recent:")
            }
            // The null key (hosts without a group) is taken out here and shown last. Named groups
            // are sorted ignoring case.
            grouped.keys.filterNotNull().sortedBy { it.lowercase() }.forEach { group ->
                // A search shows its matches even in a folded group.
                val folded = query.isBlank() && collapse?.isGroupCollapsed(group) == true
                // The callbacks are wrapped to bind this group's name. With no `onGroup` or no
                // `collapse`, the header has no edit button or is not foldable.
                GroupHeader(group, grouped.getValue(group).size, onGroup?.let { { it(group) } }, folded, collapse?.let { { it.toggleGroupCollapsed(group) } })
                // A folded group keeps its header and count but draws no rows.
                if (!folded) rows(grouped.getValue(group), "")
            }
            // The "no group" header appears only when at least one named group exists (more than
            // one key). For example, a list of only ungrouped hosts shows them with no header.
            grouped[null]?.let { ungrouped ->
                if (grouped.size > 1) GroupHeader(stringResource(Res.string.hosts_no_group), ungrouped.size, null)
                rows(ungrouped, "")
            }
        }
    }
}

/**
 * Case-insensitive substring match against the label, address, group and every tag. A blank query
 * matches every host. For example, "web" matches the tag "Webserver".
 */
private fun matchesQuery(host: Host, query: String): Boolean {
    val q = query.trim().lowercase()
    return q.isEmpty() || host.label.lowercase().contains(q) || host.address.lowercase().contains(q) ||
        host.group.orEmpty().lowercase().contains(q) || host.tags.any { it.lowercase().contains(q) }
}

/**
 * One header line: an optional fold chevron, the uppercased name, the host count and an optional
 * edit button.
 */
@Composable
private fun GroupHeader(name: String, count: Int, onEdit: (() -> Unit)?, folded: Boolean = false, onToggle: (() -> Unit)? = null) {
    // The whole header is clickable only when a toggle is given, so a click anywhere on it folds
    // or unfolds the group.
    Row(
        Modifier.fillMaxWidth().let { m -> onToggle?.let { m.clickable(onClick = it) } ?: m }.padding(top = 10.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chevron appears only for foldable headers: pointing right when folded, down when
        // open.
        onToggle?.let { Sym(if (folded) "chevron_right" else "expand_more", 14.sp, Garrinor.colors.faint) }
        // The weight pushes the count and the edit button to the end of the line.
        Txt(name.uppercase(), Modifier.weight(1f), color = Garrinor.colors.faint, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp, maxLines = 1)
        Txt(count.toString(), color = Garrinor.colors.faint, fontSize = 10.5.sp)
        onEdit?.let { IconBtn("edit", it, size = 20, glyphSize = 13.sp, tooltip = stringResource(Res.string.hosts_group_edit)) }
    }
}

/**
 * One host: status dot, name, subtitle and tags, and its actions. [track] rows (not the repeats
 * under Recent) are drop targets.
 */
@Composable
private fun HostRow(
    host: Host,
    dragState: HostDragState,
    onEdit: (Host) -> Unit,
    onDuplicate: (Host) -> Unit,
    onDelete: (Host) -> Unit,
    track: Boolean,
) {
    // Nullable controller: with none, a drop changes nothing.
    val hosts = LocalHosts.current
    val connect = LocalConnectHost.current
    // `rememberUpdatedState` lets the click collector and pointer handlers, which start once,
    // always call the current `connect` and host after recomposition.
    val connectNow = rememberUpdatedState<() -> Unit> { connect?.invoke(host) }
    val clickMode = LocalHostClickConnectMode.current
    val interactions = remember { MutableInteractionSource() }
    // Single-click mode: presses reach this row's interaction source through the `clickable` below
    // and are collected here. The effect is keyed on the remembered source, so it starts once per
    // row.
    if (clickMode == HostClickConnectMode.SingleClick) {
        LaunchedEffect(interactions) { interactions.interactions.collect(ConnectClickCollector(connectNow)) }
    }
    // Only tracked rows register this effect, keyed on the host id.
    if (track) DisposableEffect(host.id) { HostRowDisposeEffect(dragState, host) }
    val status = hostStatus(host)
    // The row is highlighted only while a drag is running and this row is its current target.
    val dropTarget = dragState.dragging != null && dragState.targetId == host.id
    val shape = RoundedCornerShape(7.dp)
    // The row's window position, updated on every layout. A drag start arrives in row coordinates,
    // and adding this origin puts it in window coordinates, the same space as the bounds given to
    // `setHostBounds`.
    var rowOrigin by remember { mutableStateOf(androidx.compose.ui.geometry.Offset.Zero) }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (dropTarget) Garrinor.colors.cyan10 else Garrinor.colors.surface)
            .border(1.dp, if (dropTarget) Garrinor.colors.cyan else Garrinor.colors.line, shape)
            .onGloballyPositioned {
                // `boundsInWindow` lets rows in different groups, and under scrolling, be compared
                // in one coordinate space.
                val bounds = it.boundsInWindow()
                rowOrigin = bounds.topLeft
                // Untracked rows (the Recent copies) never become drop targets.
                if (track) dragState.setHostBounds(host.id, bounds)
            }
            .pointerInput(host.id) {
                // Keyed on `host.id`, so the detector restarts when the row shows another host.
                // Each move is consumed so it is not also handled as another gesture. When `end()`
                // returns a dragged host and a target, the dragged host takes the target host's
                // group; a cancelled drag only clears the state.
                detectDragGestures(
                    onDragStart = { at -> dragState.start(host, rowOrigin + at) },
                    onDrag = { change, amount -> change.consume(); dragState.moveBy(amount) },
                    onDragEnd = {
                        dragState.end()?.let { (dragged, targetId) ->
                            hosts?.let { it.moveToGroup(dragged.id, it.find(targetId)?.group) }
                        }
                    },
                    onDragCancel = { dragState.end() },
                )
            }
            .let { m ->
                if (clickMode == HostClickConnectMode.DoubleClick) {
                    // Double-click mode replaces the `clickable`. `lastDown` is created inside the
                    // block, so it starts again whenever the detector restarts for a new host id.
                    m.pointerInput(host.id) {
                        val lastDown = Ref.LongRef().apply { element = Long.MIN_VALUE / 2 }
                        awaitPointerEventScope { detectDoubleClick(lastDown, connectNow) }
                    }
                } else {
                    // Gives no visual indication and does nothing on its own; it only feeds
                    // presses into `interactions` for the single-click collector.
                    m.clickable(interactions, indication = null) {}
                }
            }
            .testTag("hosts.row.${host.id}")
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The status dot: moss when On, amber when Warn, faint when Off.
        Box(
            Modifier.size(8.dp).clip(CircleShape).background(
                when (status) {
                    HostStatus.On -> Garrinor.colors.moss
                    HostStatus.Warn -> Garrinor.colors.amber
                    HostStatus.Off -> Garrinor.colors.faint
                },
            ),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Txt(rowLabel(host), fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The PROD badge appears only for hosts that `isProdHost` accepts.
                if (isProdHost(host)) ProdBadge()
            }
            Txt(connectionSubtitle(host), color = Garrinor.colors.dim, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (host.tags.isNotEmpty()) {
                // Each tag gets a `#`, and tags are separated by two spaces. For example,
                // ["db","eu"] reads "#db  #eu".
                Txt(host.tags.joinToString("  ") { "#$it" }, color = Garrinor.colors.cyanBright, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The actions only hand the host back to the caller; editing, duplicating and deleting
        // happen outside the row.
        IconBtn("edit", { onEdit(host) }, size = 24, glyphSize = 14.sp, tooltip = stringResource(Res.string.hosts_edit))
        IconBtn("content_copy", { onDuplicate(host) }, size = 24, glyphSize = 14.sp, tooltip = stringResource(Res.string.hosts_duplicate))
        IconBtn("delete", { onDelete(host) }, size = 24, glyphSize = 14.sp, tooltip = stringResource(Res.string.hosts_delete))
    }
}
