/*
 * Draws the desktop window's frame: the top bar, the left rail of host sections and views, and a
 * bare frame placed around lock screens. All of them read and drive DesktopDesignState; the rail
 * marks the entry matching state.view or state.hostSection and switches to it on click. When a
 * WindowChrome is passed, its dragArea makes the bar move the window and its callbacks minimise,
 * maximise and close it. With null, those window buttons are left out and dragging does nothing.
 */
package app.garrinor.ui.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.app.DesktopView
import app.garrinor.ui.design.BrandMark
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.ai_panel_title
import app.garrinor.ui.generated.resources.hosts_section_connections
import app.garrinor.ui.generated.resources.hosts_section_remote_desktops
import app.garrinor.ui.generated.resources.hosts_section_terminal
import app.garrinor.ui.generated.resources.known_title
import app.garrinor.ui.generated.resources.lib_snippets_screen_title
import app.garrinor.ui.generated.resources.lib_teams_title
import app.garrinor.ui.generated.resources.ports_title
import app.garrinor.ui.generated.resources.runbook_section
import app.garrinor.ui.generated.resources.settings_tab_trash
import app.garrinor.ui.generated.resources.settings_title
import app.garrinor.ui.generated.resources.sftp_title
import app.garrinor.ui.generated.resources.shell_tip_close
import app.garrinor.ui.generated.resources.shell_tip_lock
import app.garrinor.ui.generated.resources.shell_tip_maximize
import app.garrinor.ui.generated.resources.shell_tip_minimize
import app.garrinor.ui.generated.resources.vault_title
import app.garrinor.ui.host.HostSection
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** The rail's entries, top to bottom. */
internal val RAIL_ITEMS = listOf(
    RailItem(RailTarget.Section(HostSection.Connections), "dns", Res.string.hosts_section_connections),
    RailItem(RailTarget.Section(HostSection.RemoteDesktops), "desktop_windows", Res.string.hosts_section_remote_desktops),
    RailItem(RailTarget.Section(HostSection.Terminal), "terminal", Res.string.hosts_section_terminal),
    RailItem(RailTarget.View(DesktopView.Files), "folder", Res.string.sftp_title),
    RailItem(RailTarget.View(DesktopView.Tunnels), "swap_horiz", Res.string.ports_title),
    RailItem(RailTarget.View(DesktopView.Vault), "vpn_key", Res.string.vault_title),
    RailItem(RailTarget.View(DesktopView.KnownHosts), "verified_user", Res.string.known_title),
    RailItem(RailTarget.View(DesktopView.Snippets), "code", Res.string.lib_snippets_screen_title),
    RailItem(RailTarget.View(DesktopView.Runbooks), "playlist_play", Res.string.runbook_section),
    RailItem(RailTarget.View(DesktopView.Teams), "groups", Res.string.lib_teams_title),
    RailItem(RailTarget.View(DesktopView.Trash), "delete", Res.string.settings_tab_trash),
)

/** The window's top bar: the brand, drag area, the assistant, settings, lock and window buttons. */
@Composable
internal fun TitleBar(state: DesktopDesignState, onLock: (() -> Unit)?, windowChrome: WindowChrome?) {
    // The bar is 38 dp high, the same as the row in LockWindowChrome, so the top edge stays in
    // place between the locked and unlocked window.
    Row(
        Modifier.fillMaxWidth().height(38.dp).background(Garrinor.colors.railBg).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Without window chrome the wrapper just draws its content, so the brand still shows but
        // cannot be used to move the window.
        val drag: @Composable (@Composable () -> Unit) -> Unit = windowChrome?.dragArea ?: { it() }
        // weight(1f) gives the drag area all the width the buttons leave, so the whole blank
        // stretch of the bar can be grabbed.
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
            drag {
                Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                    BrandMark(size = 20.dp)
                    Spacer(Modifier.width(8.dp))
                    Txt("Garrinor", color = Garrinor.colors.textBright, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // These two buttons only open panels through the shared state.
        IconBtn("auto_awesome", state::openAssistant, tooltip = stringResource(Res.string.ai_panel_title))
        IconBtn("settings", state::openSettings, tooltip = stringResource(Res.string.settings_title))
        // An onLock passed in is used instead of state.lock; only when it is null does the button
        // lock through the state directly.
        IconBtn("lock", onLock ?: state::lock, tooltip = stringResource(Res.string.shell_tip_lock))
        if (windowChrome != null) {
            IconBtn("remove", windowChrome.onMinimize, tooltip = stringResource(Res.string.shell_tip_minimize))
            // The icon is picked from isMaximized when the bar is composed: fullscreen_exit for a
            // maximized window, crop_square for a floating one; the tooltip is the same for both.
            IconBtn(
                if (windowChrome.isMaximized()) "fullscreen_exit" else "crop_square",
                windowChrome.onToggleMaximize,
                tooltip = stringResource(Res.string.shell_tip_maximize),
            )
            IconBtn("close", windowChrome.onClose, tooltip = stringResource(Res.string.shell_tip_close))
        }
    }
}

/** The rail of host sections and views; the one in front is marked. */
@Composable
internal fun IconRail(state: DesktopDesignState) {
    // A hidden sidebar drops the rail entirely, so it takes no width at all.
    if (state.sidebarHidden) return
    Column(
        Modifier.width(64.dp).fillMaxHeight().background(Garrinor.colors.railBg).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // A Section entry is marked only when no view is open; e.g. with view set to Files, the
        // Terminal entry stays unmarked even if hostSection is Terminal.
        RAIL_ITEMS.forEach { item ->
            val selected = when (val t = item.target) {
                is RailTarget.Section -> state.view == null && state.hostSection == t.section
                is RailTarget.View -> state.view == t.view
            }
            // The label is looked up once and used both as the visible text and as the icon's alt
            // text.
            val label = stringResource(item.label)
            // The test tag is built from the icon name, e.g. "rail.folder" for Files, so tags stay
            // unique only while no two RAIL_ITEMS share an icon.
            Column(
                Modifier
                    .width(58.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) Garrinor.colors.cyan10 else Color.Transparent)
                    .clickable {
                        // A Section target goes through showSection and a View target through
                        // showView; the rail itself keeps no selection, since it reads it back
                        // from the state.
                        when (val t = item.target) {
                            is RailTarget.Section -> state.showSection(t.section)
                            is RailTarget.View -> state.showView(t.view)
                        }
                    }
                    .padding(vertical = 6.dp)
                    .testTag("rail.${item.icon}"),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The marked entry gets the bright icon and text colour, the others dimmer ones;
                // maxLines = 1 keeps long labels from growing the 58 dp cell.
                Sym(item.icon, 20.sp, if (selected) Garrinor.colors.cyanBright else Garrinor.colors.dim, altText = label)
                Txt(label, color = if (selected) Garrinor.colors.text else Garrinor.colors.faint, fontSize = 9.5.sp, maxLines = 1)
            }
        }
    }
}

/** A lock or gate screen inside the window's frame, so the window can still be moved and closed. */
@Composable
internal fun LockWindowChrome(windowChrome: WindowChrome?, content: @Composable () -> Unit) {
    // Without window chrome, as in the screenshot previews, only the content is drawn with no top
    // row.
    Column(Modifier.fillMaxSize().background(Garrinor.colors.bg)) {
        if (windowChrome != null) {
            Row(
                Modifier.fillMaxWidth().height(38.dp).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty box fills the drag area, so the whole blank part of the row moves the
                // window; this row offers minimise and close but no maximise.
                Box(Modifier.weight(1f).fillMaxHeight()) { windowChrome.dragArea { Box(Modifier.fillMaxSize()) } }
                IconBtn("remove", windowChrome.onMinimize, tooltip = stringResource(Res.string.shell_tip_minimize))
                IconBtn("close", windowChrome.onClose, tooltip = stringResource(Res.string.shell_tip_close))
            }
            HLine()
        }
        // weight(1f) gives the content all the height left under the optional bar.
        Box(Modifier.weight(1f).fillMaxWidth()) { content() }
    }
}
