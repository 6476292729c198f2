package app.garrinor.ui.app

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.host.Host
import app.garrinor.shared.host.HostDraft
import app.garrinor.shared.ssh.SshConfigParseResult
import app.garrinor.shared.terminal.Asciicast
import app.garrinor.ui.host.HostSection
import app.garrinor.ui.host.sectionOf
import app.garrinor.ui.session.BroadcastController
import app.garrinor.ui.teams.TeamConfig

/**
 * Whether the bottom tab bar is kept under [route].
 *
 * Only the Terminal route keeps the bar.
 */
fun mobileRouteKeepsTabBar(route: MobileRoute?): Boolean =
    route == MobileRoute.Terminal

/**
 * Таб-бар виден под [route] только если маршрут его держит, модал не открыт
 * ([modalOpen]) и клавиатура не развёрнута ([keyboardVisible]).
 */
fun mobileTabBarUnderRoute(
    route: MobileRoute?,
    modalOpen: Boolean,
    keyboardVisible: Boolean,
): Boolean = mobileRouteKeepsTabBar(route) && !modalOpen && !keyboardVisible

/**
 * Активная вкладка под [route], или `null`, когда таб-бара нет.
 *
 * Без маршрута активна сама [tab]; Terminal и Vnc относятся к Сессиям;
 * для остальных маршрутов вкладки нет.
 */
fun mobileActiveTab(tab: MobileTab, route: MobileRoute?): MobileTab? = when (route) {
    null -> tab
    // Vnc still reports Sessions, though mobileRouteKeepsTabBar is false for it.
    MobileRoute.Terminal, MobileRoute.Vnc -> MobileTab.Sessions
    else -> null
}

/**
 * True when [route] is the terminal or the VNC screen and the device hides
 * the session system bars ([hideSessionSystemBars]).
 */
fun mobileSessionFullBleed(hideSessionSystemBars: Boolean, route: MobileRoute?): Boolean =
    hideSessionSystemBars && (route == MobileRoute.Terminal || route == MobileRoute.Vnc)

/**
 * Семантика жеста «назад».
 *
 * - Есть push-маршрут → `PopRoute`.
 * - Хосты → `null` (вкладка-корень).
 * - Любая другая вкладка → `GoHome`.
 */
fun mobileBackAction(route: MobileRoute?, tab: MobileTab): MobileBackAction? = when {
    // The route check runs first, so a pushed route is popped even while the Hosts tab is active.
    route != null -> MobileBackAction.PopRoute
    // Only Hosts with no route returns null; every other tab goes home first.
    tab != MobileTab.Hosts -> MobileBackAction.GoHome
    else -> null
}

/**
 * The mobile shell's state: the tab, the stack of pushed routes, the open sheets and overlays, and
 * the settings, kept in [store] as the desktop keeps them.
 */
@Stable
class MobileDesignState(store: AppSettingsStore = AppSettingsStore()) : DesktopSettingsState(store) {
    var tab: MobileTab by mutableStateOf(MobileTab.Hosts)
        private set

    /** The pushed routes, the top one last. */
    var routes: List<MobileRoute> by mutableStateOf(emptyList())
        private set
    val route: MobileRoute? get() = routes.lastOrNull()

    /** A modal over the screen (it takes back and hides the tab bar). */
    var modalOpen: Boolean by mutableStateOf(false)
        private set

    /** The tab bar overlays the tab screens, under no sheet or modal. */
    val showTabs: Boolean get() = route == null && !modalOpen && !sheetNewConn

    var sheetNewConn: Boolean by mutableStateOf(false)
        private set
    var sheetSection: HostSection by mutableStateOf(HostSection.Connections)
        private set
    var editingHost: Host? by mutableStateOf(null)
        private set
    var duplicatingHost: Host? by mutableStateOf(null)
        private set

    /** The host the HostDetail route shows. */
    var detailHost: Host? by mutableStateOf(null)
        private set
    var sshImport: SshConfigParseResult? by mutableStateOf(null)
    var rdpImport: HostDraft? by mutableStateOf(null)

    /** The group whose rename/delete dialog is open. */
    var renamingGroup: String? by mutableStateOf(null)
        private set

    /** The hosts connected to lately, newest first. */
    var recentHostIds: List<String> by mutableStateOf(emptyList())
        private set

    var castRecording: Asciicast? by mutableStateOf(null)
    var castInvalid: Boolean by mutableStateOf(false)
    val broadcast = BroadcastController()

    val hideSessionSystemBars: Boolean get() = values.hideSessionSystemBars
    val openFilePathsInSftp: Boolean get() = values.openFilePathsInSftp

    fun push(next: MobileRoute) {
        routes = routes + next
    }

    fun pop() {
        routes = routes.dropLast(1)
    }

    /** Shows [next]'s screen, leaving any pushed route. */
    fun select(next: MobileTab) {
        tab = next
        routes = emptyList()
    }

    fun modalOverlay(open: Boolean) {
        modalOpen = open
    }

    fun openNewConn(section: HostSection) = openSheet(section, null, null)
    fun openEditConn(host: Host) = openSheet(sectionOf(host.connectionType), host, null)
    fun openDuplicateConn(host: Host) = openSheet(sectionOf(host.connectionType), null, host)

    private fun openSheet(section: HostSection, editing: Host?, duplicating: Host?) {
        sheetSection = section
        editingHost = editing
        duplicatingHost = duplicating
        sheetNewConn = true
    }

    fun closeSheet() {
        sheetNewConn = false
        editingHost = null
        duplicatingHost = null
    }

    fun openHostDetail(host: Host) {
        detailHost = host
        push(MobileRoute.HostDetail)
    }

    fun recordRecentHost(id: String) {
        recentHostIds = (listOf(id) + recentHostIds.filter { it != id }).take(5)
    }

    fun renameGroup(name: String) {
        renamingGroup = name
    }

    fun dismissRenameGroup() {
        renamingGroup = null
    }

    /** A group renamed in the store: the detail shown follows it. */
    fun onGroupRenamed(old: String, new: String) {
        detailHost = detailHost?.let { if (it.group == old) it.copy(group = new) else it }
    }

    fun onGroupDeleted(name: String) {
        detailHost = detailHost?.let { if (it.group == name) it.copy(group = null) else it }
    }

    fun closeCast() {
        castRecording = null
    }

    fun dismissCastInvalid() {
        castInvalid = false
    }

    fun dismissCastError() = dismissCastInvalid()

    fun setHideSessionSystemBars(on: Boolean) = update { it.copy(hideSessionSystemBars = on) }
    fun setOpenFilePathsInSftp(on: Boolean) = update { it.copy(openFilePathsInSftp = on) }

    /** Takes the settings the active team enforces. */
    fun applyTeamConfig(config: TeamConfig) {
        config.allowServerClipboardWrite?.let(::setAllowServerClipboardWrite)
        config.confirmProductionWarnings?.let(::setConfirmProductionWarnings)
    }
}
