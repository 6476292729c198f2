/*
 * Draws the terminal workspace in Compose: a sideways-scrolling tab strip, then either the active
 * tab's remote desktop or its pane toolbar over a grid of weighted rows and cells. User actions
 * are forwarded. Closes go to onRequestClose, toolbar actions to onToolbarAction, and splits,
 * resizes, focus and tab activation go straight to SessionsController. Each pane draws according
 * to its connection state: blank placeholder, connecting, live terminal, error or ended, with a
 * reconnect button where the controller allows one. Dividers turn pixel drags into fractions of
 * the grid's size before passing them on.
 */
package app.garrinor.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.app.LocalSessionShare
import app.garrinor.ui.app.PendingClose
import app.garrinor.ui.app.SessionDot
import app.garrinor.ui.app.SessionTab
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.connection.connectionErrorText
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.runbook_toolbar_tip
import app.garrinor.ui.generated.resources.share_session
import app.garrinor.ui.generated.resources.shell_close_panel
import app.garrinor.ui.generated.resources.shell_tip_close
import app.garrinor.ui.generated.resources.term_broadcast_title
import app.garrinor.ui.generated.resources.term_connecting
import app.garrinor.ui.generated.resources.term_new_tab
import app.garrinor.ui.generated.resources.term_pane_blank
import app.garrinor.ui.generated.resources.term_pane_ended
import app.garrinor.ui.generated.resources.term_pane_lost
import app.garrinor.ui.generated.resources.term_player_open
import app.garrinor.ui.generated.resources.term_reconnect
import app.garrinor.ui.generated.resources.term_record_start
import app.garrinor.ui.generated.resources.term_record_stop
import app.garrinor.ui.generated.resources.term_split_down
import app.garrinor.ui.generated.resources.term_split_right
import app.garrinor.ui.generated.resources.term_sync_panes
import app.garrinor.ui.generated.resources.term_tool_files
import app.garrinor.ui.generated.resources.term_tool_monitor
import app.garrinor.ui.generated.resources.term_tool_snippets
import app.garrinor.ui.host.ProdBadge
import app.garrinor.ui.remote.RemoteDesktopStatus
import app.garrinor.ui.remote.RemoteDesktopView
import app.garrinor.ui.runbook.RunbookPaletteButton
import app.garrinor.ui.host.prodOutline
import app.garrinor.ui.share.ShareSessionButton
import app.garrinor.ui.share.shareableTeams
import app.garrinor.ui.terminal.TOOLBAR_ROW_ORDER
import app.garrinor.ui.terminal.TerminalScreen
import app.garrinor.ui.terminal.rememberTypingHint
import app.garrinor.ui.terminal.ToolbarAction
import app.garrinor.ui.terminal.toolbarActionEnabled
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** The tab strip's view of [this] tab: its name and how its focused pane's connection stands. */
internal fun Session.toSessionTab(): SessionTab = SessionTab(
    displayTitle.ifBlank { subtitle },
    // A remote desktop tab goes by its desktop's connection.
    desktop?.status?.let {
        // A tab with a desktop takes its dot from the desktop status. Any status other than
        // Connected or Connecting shows Off.
        when (it) {
            is RemoteDesktopStatus.Connected -> SessionDot.On
            RemoteDesktopStatus.Connecting -> SessionDot.Warn
            else -> SessionDot.Off
        }
    } ?: when (val ui = controller.uiState) {
        is ConnectionUiState.Connected -> if (ui.terminal.isLive) SessionDot.On else SessionDot.Off
        // A terminal tab's dot follows its focused pane's controller. Connected counts as On only
        // while its terminal is live, Connecting is Warn, and every other state, such as Form or
        // Error, is Off.
        ConnectionUiState.Connecting -> SessionDot.Warn
        else -> SessionDot.Off
    },
)

/**
 * The terminal workspace: the tab strip, the active tab's pane toolbar and its grid of panes.
 * Closing a tab or a pane goes to [onRequestClose], which confirms it (see [PendingCloseDialog]).
 * The toolbar offers [actions], each run by [onToolbarAction] while it is enabled. [onNewTab] adds
 * the strip's "+", [onBroadcast] the toolbar's broadcast button. A pane split off but not yet
 * connected shows [blankPane].
 */
@Composable
fun SessionWorkspace(
    sessions: SessionsController,
    onRequestClose: (PendingClose) -> Unit,
    onToolbarAction: (ToolbarAction) -> Unit,
    modifier: Modifier = Modifier,
    actions: List<ToolbarAction> = TOOLBAR_ROW_ORDER,
    onNewTab: (() -> Unit)? = null,
    onBroadcast: (() -> Unit)? = null,
    blankPane: @Composable (tab: Session, pane: SessionPane) -> Unit = { _, _ -> BlankPane() },
) {
    // The strip and its line always draw, even when no tab is active.
    Column(modifier.fillMaxSize().background(Garrinor.colors.terminalBg)) {
        TabStrip(sessions, onRequestClose, onNewTab)
        HLine()
        // With no active tab, composition stops after the strip and its line.
        val tab = sessions.active ?: return@Column
        // A remote desktop tab shows its desktop in place of the pane toolbar and grid.
        tab.desktop?.let { desktop ->
            key(tab.id) { RemoteDesktopView(desktop, Modifier.weight(1f).fillMaxWidth()) }
            // Returning from the Column skips the toolbar and grid for desktop tabs. key(tab.id)
            // gives each tab's desktop its own composition, so switching tabs does not reuse
            // another desktop's remembered state.
            return@Column
        }
        PaneToolbar(sessions, tab, actions, onToolbarAction, onBroadcast, onRequestClose)
        HLine()
        // key(tab.id) resets the grid's remembered state, divider drag states included, whenever
        // the active tab changes.
        key(tab.id) { PaneGrid(sessions, tab, blankPane) }
    }
}

/**
 * Scrolls sideways once the tabs outgrow the width. Each tab shows a status dot, its name, a
 * production badge and a close button. A click anywhere else on the tab activates it.
 */
@Composable
private fun TabStrip(sessions: SessionsController, onRequestClose: (PendingClose) -> Unit, onNewTab: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().background(Garrinor.colors.surface).horizontalScroll(rememberScrollState())
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        sessions.tabs.forEach { tab ->
            key(tab.id) {
                // active only sets the background and text colour; a click on any tab, active or
                // not, calls activate.
                val active = tab.id == sessions.activeId
                // toSessionTab runs on each recomposition and reads Compose state, so the dot and
                // the name follow the focused pane as it changes.
                val view = tab.toSessionTab()
                Row(
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (active) Garrinor.colors.cyan10 else Color.Transparent)
                        .clickable { sessions.activate(tab.id) }
                        .padding(start = 10.dp, end = 2.dp)
                        .testTag("session.tab"),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val dot = when (view.dot) {
                        SessionDot.On -> Garrinor.colors.moss
                        SessionDot.Warn -> Garrinor.colors.amber
                        SessionDot.Off -> Garrinor.colors.faint
                    }
                    Box(Modifier.size(7.dp).clip(CircleShape).background(dot))
                    Txt(
                        view.name,
                        color = if (active) Garrinor.colors.textBright else Garrinor.colors.dim,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The badge shows if any pane in the tab is a production host's, not only the
                    // focused one.
                    if (tab.panes.any { it.production }) ProdBadge()
                    // Close never closes directly; it raises a PendingClose.Session for the caller
                    // to confirm.
                    IconBtn(
                        "close",
                        { onRequestClose(PendingClose.Session(tab.id)) },
                        size = 22,
                        glyphSize = 13.sp,
                        tooltip = stringResource(Res.string.shell_tip_close),
                    )
                }
            }
        }
        // The "+" button appears only when onNewTab is given.
        onNewTab?.let { IconBtn("add", it, size = 24, tooltip = stringResource(Res.string.term_new_tab)) }
    }
}

/**
 * Acts on the focused pane: the label, the recording state, the splits and the pane close all use
 * tab.focusedPane, so focus decides which pane each button affects.
 */
@Composable
private fun PaneToolbar(
    sessions: SessionsController,
    tab: Session,
    actions: List<ToolbarAction>,
    onToolbarAction: (ToolbarAction) -> Unit,
    onBroadcast: (() -> Unit)?,
    onRequestClose: (PendingClose) -> Unit,
) {
    val pane = tab.focusedPane
    // recording is false when the focused pane has no live terminal, so Record then shows its
    // start icon and label.
    val recording = pane.liveTerminal?.recording == true
    Row(
        Modifier.fillMaxWidth().height(36.dp).background(Garrinor.colors.surface2).padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows the subtitle and falls back to the title when it is blank, the opposite order from
        // the tab strip's name.
        Txt(
            pane.subtitle.ifBlank { pane.displayTitle },
            Modifier.weight(1f),
            color = Garrinor.colors.dim,
            fontSize = 11.5.sp,
            fontFamily = LocalFonts.current.mono,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Share and Runbook draw their own components instead of a plain icon button. Returning
        // from forEach moves on to the next action once they are drawn.
        actions.forEach { action ->
            if (action == ToolbarAction.Share) return@forEach ShareSessionButton(tab, LocalSessionShare.current, shareableTeams())
            if (action == ToolbarAction.Runbook) return@forEach RunbookPaletteButton(tab)
            // Every other action becomes an icon button that calls onToolbarAction.
            // toolbarActionEnabled, called with resting = false, decides whether it can be
            // pressed.
            IconBtn(
                toolbarIcon(action, recording),
                { onToolbarAction(action) },
                tooltip = toolbarLabel(action, recording),
                enabled = toolbarActionEnabled(action, tab, resting = false),
            )
        }
        onBroadcast?.let { IconBtn("campaign", it, tooltip = stringResource(Res.string.term_broadcast_title)) }
        // Both splits pass the focused pane and an edge to sessions.split: Right for a pane beside
        // it, Bottom for a pane below. Both buttons disable once the tab holds MAX_PANES panes.
        IconBtn(
            "vertical_split",
            { sessions.split(tab.id, pane.id, PaneEdge.Right) },
            tooltip = stringResource(Res.string.term_split_right),
            enabled = tab.panes.size < MAX_PANES,
        )
        IconBtn(
            "horizontal_split",
            { sessions.split(tab.id, pane.id, PaneEdge.Bottom) },
            tooltip = stringResource(Res.string.term_split_down),
            enabled = tab.panes.size < MAX_PANES,
        )
        // Sync and pane close show only with more than one pane, so a lone pane can only go by
        // closing its tab.
        if (tab.panes.size > 1) {
            // Flips paneSync on the tab itself. PaneSyncBinder rebinds on the change, and the tint
            // shows whether sync is on.
            IconBtn(
                "sync_alt",
                { tab.paneSync = !tab.paneSync },
                tint = if (tab.paneSync) Garrinor.colors.cyanBright else Garrinor.colors.dim,
                tooltip = stringResource(Res.string.term_sync_panes),
            )
            // Like the tab close, this only raises a PendingClose.Pane for the focused pane, to be
            // confirmed elsewhere.
            IconBtn(
                "close",
                { onRequestClose(PendingClose.Pane(tab.id, pane.id)) },
                tooltip = stringResource(Res.string.shell_close_panel),
            )
        }
    }
}

/**
 * Icon names by action. Record switches between stop and record depending on whether the pane is
 * recording.
 */
private fun toolbarIcon(action: ToolbarAction, recording: Boolean): String = when (action) {
    ToolbarAction.Files -> "folder"
    ToolbarAction.Monitor -> "speed"
    ToolbarAction.Snippets -> "code"
    ToolbarAction.Runbook -> "checklist"
    ToolbarAction.Record -> if (recording) "stop" else "fiber_manual_record"
    ToolbarAction.Share -> "share"
    ToolbarAction.Play -> "play_arrow"
}

/**
 * The tooltips follow the same mapping as toolbarIcon, and Record's text switches the same way.
 */
@Composable
private fun toolbarLabel(action: ToolbarAction, recording: Boolean): String = stringResource(
    when (action) {
        ToolbarAction.Files -> Res.string.term_tool_files
        ToolbarAction.Monitor -> Res.string.term_tool_monitor
        ToolbarAction.Snippets -> Res.string.term_tool_snippets
        ToolbarAction.Runbook -> Res.string.runbook_toolbar_tip
        ToolbarAction.Record -> if (recording) Res.string.term_record_stop else Res.string.term_record_start
        ToolbarAction.Share -> Res.string.share_session
        ToolbarAction.Play -> Res.string.term_player_open
    },
)

/** The tab's rows of panes, with borders to drag between them. */
@Composable
private fun PaneGrid(sessions: SessionsController, tab: Session, blankPane: @Composable (Session, SessionPane) -> Unit) {
    // BoxWithConstraints supplies the grid's size in pixels. coerceAtLeast(1f) keeps the
    // drag-fraction divisions below from dividing by zero.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val height = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        val width = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        Column(Modifier.fillMaxSize()) {
            tab.rows.forEachIndexed { r, row ->
                if (r > 0) Divider(Orientation.Vertical) { sessions.resizeRows(tab.id, r - 1, it / height) }
                // A row's weight sets its share of the height relative to the other rows' weights.
                Row(Modifier.fillMaxWidth().weight(row.weight)) {
                    row.cells.forEachIndexed { c, cell ->
                        if (c > 0) Divider(Orientation.Horizontal) { sessions.resizeCells(tab.id, r, c - 1, it / width) }
                        // A cell whose pane is missing from tab.panes draws no pane view.
                        val pane = tab.pane(cell.paneId) ?: return@forEachIndexed
                        // key(pane.id) keeps a pane's composition with that pane when rows or
                        // cells change around it.
                        key(pane.id) {
                            // The cell's weight sets the pane's share of its row's width.
                            PaneView(sessions, tab, pane, Modifier.weight(cell.weight).fillMaxHeight(), blankPane)
                        }
                    }
                }
            }
        }
    }
}

/** A border between panes, dragged along [orientation]; [onDrag] gets the move in pixels. */
@Composable
private fun Divider(orientation: Orientation, onDrag: (Float) -> Unit) {
    // Keeps one draggable state per divider; onDrag receives the deltas in pixels along the
    // divider's axis.
    val state = rememberDraggableState(onDrag)
    // Vertical drags need a horizontal bar: Vertical gives a full-width 4 dp strip between rows,
    // and Horizontal a full-height 4 dp strip between cells.
    val shape = if (orientation == Orientation.Vertical) Modifier.fillMaxWidth().height(4.dp) else Modifier.fillMaxHeight().width(4.dp)
    Box(shape.background(Garrinor.colors.line).draggable(state, orientation))
}

@Composable
private fun PaneView(
    sessions: SessionsController,
    tab: Session,
    pane: SessionPane,
    modifier: Modifier,
    blankPane: @Composable (Session, SessionPane) -> Unit,
) {
    // The focus border shows only with more than one pane, so a lone pane has no highlighted
    // outline.
    val focused = tab.panes.size > 1 && tab.focusedPaneId == pane.id
    Box(
        modifier
            .border(1.dp, if (focused) Garrinor.colors.cyan14 else Color.Transparent)
            .prodOutline(pane.production)
            // Seen before the terminal takes the press, so a click anywhere focuses the pane.
            .pointerInput(tab.id, pane.id) {
                awaitEachGesture {
                    // The Initial pass sees the press before the children do, and
                    // requireUnconsumed = false counts it even if it was already consumed. Nothing
                    // is consumed here, so the terminal still receives the press.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    sessions.focusPane(tab.id, pane.id)
                }
            }
            .testTag("session.pane"),
    ) {
        when (val ui = pane.controller.uiState) {
            // In the Form state, only a blank pane draws blankPane. A pane that has a hostId and
            // is in Form draws nothing.
            ConnectionUiState.Form -> if (pane.isBlank) blankPane(tab, pane)
            // No pane is passed here, so no reconnect button shows while connecting.
            ConnectionUiState.Connecting -> PaneNotice(stringResource(Res.string.term_connecting))
            is ConnectionUiState.Connected ->
                TerminalScreen(
                    ui.terminal,
                    Modifier.fillMaxSize(),
                    focused = tab.focusedPaneId == pane.id,
                    cursorOverlay = rememberTypingHint(pane.id),
                )
            is ConnectionUiState.Error -> PaneNotice(connectionErrorText(ui), pane, error = true)
            is ConnectionUiState.Disconnected -> {
                // A disconnected pane keeps its last terminal output on screen, unfocused, with
                // the notice laid over its top.
                TerminalScreen(ui.terminal, Modifier.fillMaxSize(), focused = false)
                // cleanExit picks the ended or lost wording, and only a lost connection shows in
                // the error colour.
                val line = stringResource(if (ui.cleanExit) Res.string.term_pane_ended else Res.string.term_pane_lost)
                PaneNotice(line, pane, error = !ui.cleanExit, Modifier.align(Alignment.TopCenter))
            }
        }
    }
}

/** A line over a pane, with a way back in when the connection can be opened again. */
@Composable
private fun PaneNotice(text: String, pane: SessionPane? = null, error: Boolean = false, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Txt(
            text,
            Modifier.clip(RoundedCornerShape(6.dp)).background(Garrinor.colors.surface2).padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("session.notice"),
            color = if (error) Garrinor.colors.sunset else Garrinor.colors.dim,
            fontSize = 12.5.sp,
        )
        // Reconnect shows only when a pane was passed and its controller reports that it can
        // reconnect.
        if (pane != null && pane.controller.canReconnect) {
            GhostButton(stringResource(Res.string.term_reconnect), { pane.controller.reconnect() }, icon = "refresh")
        }
    }
}

/**
 * The default blankPane when the caller gives none: a centred, faint hint filling the pane.
 */
@Composable
private fun BlankPane() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Txt(stringResource(Res.string.term_pane_blank), color = Garrinor.colors.faint, fontSize = 12.5.sp)
    }
}
