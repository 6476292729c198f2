/*
 * Builds the pieces of the phone terminal screen: a header with the connection dot and optional
 * Files and monitor buttons, a scrolling strip of session chips, a centred notice shown in place
 * of the terminal, and a key bar for keys a soft keyboard lacks. The header and the strip both
 * colour their dots through dotColor, so a session's state looks the same in each. Chips come from
 * mobileTerminalStrip, which pairs each MobileSessionInfo (made from a Session by toSessionInfo)
 * with whether it is active. The key bar types straight into a TerminalScreenState. Its sticky
 * Ctrl is held by the caller through armed and setArmed, and takesStickyCtrl and applyStickyCtrl
 * decide which keys it changes and into what.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.app.SessionDot
import app.garrinor.ui.app.SessionTab
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.sftp_back
import app.garrinor.ui.generated.resources.term_tool_files
import app.garrinor.ui.session.Session
import app.garrinor.ui.session.toSessionTab
import app.garrinor.ui.terminal.ArrowKey
import app.garrinor.ui.terminal.TerminalScreenState
import app.garrinor.ui.terminal.arrowSequence
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** The terminal's top bar: back, the session's name and state, Files, the monitor and the menu. */
@Composable
internal fun MobileTerminalHeader(
    title: String,
    subtitle: String,
    uiState: ConnectionUiState?,
    controller: ConnectionController?,
    onBack: () -> Unit,
    onFiles: (() -> Unit)?,
    onMonitor: (() -> Unit)?,
    onMenu: () -> Unit,
) {
    // Connected is matched by type and Connecting by equality. A null uiState, like any other
    // state, falls to Off.
    val dot = when (uiState) {
        is ConnectionUiState.Connected -> SessionDot.On
        ConnectionUiState.Connecting -> SessionDot.Warn
        else -> SessionDot.Off
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBtn("arrow_back", onBack, Modifier.testTag("nav.back"), size = 36, glyphSize = 20.sp, tooltip = stringResource(Res.string.sftp_back))
        Box(Modifier.padding(horizontal = 6.dp).size(8.dp).clip(CircleShape).background(dotColor(dot)))
        // The title column takes all the width the fixed-size buttons leave, so a long name is cut
        // with an ellipsis instead of pushing the buttons off the row.
        Column(Modifier.weight(1f)) {
            Txt(title, color = Garrinor.colors.textBright, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Txt(subtitle, color = Garrinor.colors.dim, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A watched share is someone else's session.
        if (controller?.isWatched == true) Sym("visibility", 18.sp)
        // Files and the monitor appear only when their callbacks are given. Back and the menu are
        // always shown.
        onFiles?.let { IconBtn("folder", it, size = 36, glyphSize = 20.sp, tooltip = stringResource(Res.string.term_tool_files)) }
        onMonitor?.let { IconBtn("monitor_heart", it, size = 36, glyphSize = 20.sp) }
        IconBtn("more_vert", onMenu, size = 36, glyphSize = 20.sp)
    }
}

/**
 * Maps a dot state to the theme colour shared by the header dot and every strip chip: On is moss,
 * Warn amber, Off faint.
 */
@Composable
private fun dotColor(dot: SessionDot): Color = when (dot) {
    SessionDot.On -> Garrinor.colors.moss
    SessionDot.Warn -> Garrinor.colors.amber
    SessionDot.Off -> Garrinor.colors.faint
}

/** One session in the terminal's strip. */
internal data class MobileSessionInfo(val id: String, val tab: SessionTab)

/**
 * Keeps the session's id beside its tab, so a chip can show the tab's name and dot and report the
 * id when tapped.
 */
internal fun Session.toSessionInfo() = MobileSessionInfo(id, toSessionTab())

/** The strip's sessions, the active one marked; none while there is only one to switch to. */
internal fun mobileTerminalStrip(infos: List<MobileSessionInfo>, activeId: String?): List<Pair<MobileSessionInfo, Boolean>> =
    if (infos.size < 2) emptyList() else infos.map { it to (it.id == activeId) }

/** The open sessions as chips; [onNew] goes to pick another host. */
@Composable
internal fun MobileSessionStrip(strip: List<Pair<MobileSessionInfo, Boolean>>, onActivate: (String) -> Unit, onNew: () -> Unit) {
    // An empty strip composes nothing at all, the add button included. mobileTerminalStrip gives
    // an empty strip whenever fewer than two sessions are open.
    if (strip.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The active chip gets the cyan14 background and bright text. Tapping any chip passes only
        // its id to onActivate.
        strip.forEach { (info, active) ->
            Row(
                Modifier.clip(RoundedCornerShape(14.dp)).background(if (active) Garrinor.colors.cyan14 else Garrinor.colors.surface)
                    .clickable { onActivate(info.id) }.padding(horizontal = 10.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(dotColor(info.tab.dot)))
                Txt(info.tab.name, color = if (active) Garrinor.colors.textBright else Garrinor.colors.dim, fontSize = 12.sp, maxLines = 1)
            }
        }
        // The add button ends the row, so it scrolls along with the chips.
        IconBtn("add", onNew, size = 28)
    }
}

/** A centred message in place of the terminal: connecting, an error, or no session. */
@Composable
internal fun MobileTerminalNotice(icon: String, title: String, body: String? = null, color: Color = Garrinor.colors.cyan) {
    // The body line is left out when it is null, so a notice can be just an icon and a title.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 64.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Sym(icon, 36.sp, color)
        Txt(title, color = Garrinor.colors.textBright, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        body?.let { Txt(it, color = Garrinor.colors.dim, fontSize = 12.5.sp, lineHeight = 18.sp) }
    }
}

/** Whether an armed Ctrl applies to [raw]: one letter, one of `@[\]^_`, or a space. */
fun takesStickyCtrl(raw: String): Boolean =
    raw.length == 1 && raw[0].uppercaseChar().let { it in '@'..'_' || it == ' ' }

/** [raw] with an [armed] Ctrl applied: the control character its key gives. */
fun applyStickyCtrl(armed: Boolean, raw: String): String =
    if (armed && takesStickyCtrl(raw)) (raw[0].uppercaseChar().code and 0x1f).toChar().toString() else raw

/**
 * The keys a phone keyboard lacks: Esc, Tab, a sticky Ctrl for the next key typed, the arrows and
 * a few symbols, and the AI bar's toggle when [onToggleAi] is given.
 */
@Composable
internal fun MobileKeybar(
    terminal: TerminalScreenState,
    armed: Boolean,
    setArmed: (Boolean) -> Unit,
    aiOpen: Boolean,
    onToggleAi: (() -> Unit)?,
    reserveTabBar: Boolean,
) {
    // Only the four symbol keys go through here. With Ctrl armed, "c" becomes 'C' (0x43) masked
    // with 0x1f, which is 0x03, and a space becomes 0x00. Ctrl is disarmed only when it was
    // applied, so it stays armed past "|", "-", "/" and "~", none of which lies in '@'..'_'.
    val type: (String) -> Unit = { raw ->
        terminal.typeInput(applyStickyCtrl(armed, raw))
        if (armed && takesStickyCtrl(raw)) setArmed(false)
    }
    // Arrows read applicationCursorKeys at the moment of the tap, so they follow the terminal's
    // cursor-key mode at that time. They ignore the armed Ctrl and leave it armed.
    val arrow: (ArrowKey) -> Unit = { terminal.typeInput(arrowSequence(it, terminal.applicationCursorKeys)) }
    Column(Modifier.fillMaxWidth().background(Garrinor.colors.surface).testTag("mobile.keybar")) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Esc and Tab are typed directly, past the sticky Ctrl, which stays armed after them.
            KeybarKey("Esc") { terminal.typeInput(ESC) }
            KeybarKey("Tab") { terminal.typeInput("\t") }
            // Ctrl types nothing itself. It only flips the armed flag, and its key is lit while
            // armed.
            KeybarKey("Ctrl", armed) { setArmed(!armed) }
            KeybarKey("←") { arrow(ArrowKey.Left) }
            KeybarKey("↑") { arrow(ArrowKey.Up) }
            KeybarKey("↓") { arrow(ArrowKey.Down) }
            KeybarKey("→") { arrow(ArrowKey.Right) }
            listOf("|", "-", "/", "~").forEach { KeybarKey(it) { type(it) } }
            // The AI key is shown only when onToggleAi is given, and it is lit while aiOpen.
            onToggleAi?.let { KeybarKey("AI", aiOpen, it) }
        }
        // With reserveTabBar, the bar grows by 56 dp of empty space below the keys, on the same
        // surface background.
        if (reserveTabBar) Spacer(Modifier.height(56.dp))
    }
}

/**
 * One key of the bar, drawn in the mono font: cyan with ink text while on, and surface2 with plain
 * text otherwise.
 */
@Composable
private fun KeybarKey(label: String, on: Boolean = false, onClick: () -> Unit) {
    Txt(
        label,
        // A key never takes the keyboard focus from the terminal it types into.
        Modifier.clip(RoundedCornerShape(7.dp)).background(if (on) Garrinor.colors.cyan else Garrinor.colors.surface2)
            .focusProperties { canFocus = false }.clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (on) Garrinor.colors.ink else Garrinor.colors.text,
        fontSize = 13.sp,
        fontFamily = LocalFonts.current.mono,
    )
}
