/*
 * Builds the phone layout's screens from MobileDesignState. MobileTabPane draws the selected
 * bottom tab, and MobileRoutePane draws the route pushed on top of it, mostly through
 * MobilePushed, whose header's back arrow calls state.pop. Services come from composition locals
 * such as LocalHosts, LocalSessions and LocalSync. Most of these are nullable, so a screen shows
 * less, or nothing, when one is absent. Navigation goes only through the state: rows call push,
 * headers call pop, and host actions call the state's open methods. MORE_ROUTES and title() tie
 * each More entry to its symbol and its heading.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.usesSshAuth
import app.garrinor.shared.vault.BiometricException
import app.garrinor.ui.app.LocalConnectHost
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalKeepAliveBridge
import app.garrinor.ui.app.LocalOpenSftp
import app.garrinor.ui.app.LocalRunbookHistory
import app.garrinor.ui.app.LocalRunbookRunner
import app.garrinor.ui.app.LocalRunbooks
import app.garrinor.ui.app.LocalSecurityLog
import app.garrinor.ui.app.LocalSessions
import app.garrinor.ui.app.LocalSnippets
import app.garrinor.ui.app.LocalSync
import app.garrinor.ui.app.LocalVault
import app.garrinor.ui.app.LocalVaultBiometrics
import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.app.MobileRoute
import app.garrinor.ui.app.MobileTab
import app.garrinor.ui.app.SessionDot
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.ToggleRow
import app.garrinor.ui.design.Txt
import app.garrinor.ui.files.MobileFilesView
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_field_host_address
import app.garrinor.ui.generated.resources.conn_field_keep_alive
import app.garrinor.ui.generated.resources.conn_field_notes
import app.garrinor.ui.generated.resources.conn_field_port
import app.garrinor.ui.generated.resources.conn_field_protocol
import app.garrinor.ui.generated.resources.conn_field_tags
import app.garrinor.ui.generated.resources.conn_field_username
import app.garrinor.ui.generated.resources.hosts_delete
import app.garrinor.ui.generated.resources.hosts_duplicate
import app.garrinor.ui.generated.resources.hosts_edit
import app.garrinor.ui.generated.resources.keepalive_allow
import app.garrinor.ui.generated.resources.keepalive_app_settings
import app.garrinor.ui.generated.resources.keepalive_autostart
import app.garrinor.ui.generated.resources.keepalive_body
import app.garrinor.ui.generated.resources.keepalive_ok
import app.garrinor.ui.generated.resources.known_title
import app.garrinor.ui.generated.resources.lib_snippets_screen_title
import app.garrinor.ui.generated.resources.lib_teams_title
import app.garrinor.ui.generated.resources.mobile_hide_system_bars
import app.garrinor.ui.generated.resources.more_about
import app.garrinor.ui.generated.resources.more_ai_privacy
import app.garrinor.ui.generated.resources.more_lock
import app.garrinor.ui.generated.resources.nav_tab_desktops
import app.garrinor.ui.generated.resources.nav_tab_hosts
import app.garrinor.ui.generated.resources.nav_tab_more
import app.garrinor.ui.generated.resources.nav_tab_sessions
import app.garrinor.ui.generated.resources.ports_title
import app.garrinor.ui.generated.resources.runbook_section
import app.garrinor.ui.generated.resources.settings_disconnect
import app.garrinor.ui.generated.resources.settings_event_password_changed
import app.garrinor.ui.generated.resources.settings_link_device
import app.garrinor.ui.generated.resources.settings_set_up_sync
import app.garrinor.ui.generated.resources.settings_sync_now
import app.garrinor.ui.generated.resources.settings_tab_appearance
import app.garrinor.ui.generated.resources.settings_tab_security
import app.garrinor.ui.generated.resources.settings_tab_sync
import app.garrinor.ui.generated.resources.settings_tab_trash
import app.garrinor.ui.generated.resources.sftp_title
import app.garrinor.ui.generated.resources.shell_connect
import app.garrinor.ui.generated.resources.shtail_group_label
import app.garrinor.ui.generated.resources.term_mobile_title_fallback
import app.garrinor.ui.generated.resources.term_no_active_session
import app.garrinor.ui.generated.resources.term_open_path_in_files
import app.garrinor.ui.generated.resources.vault_biometric_offer_body
import app.garrinor.ui.generated.resources.vault_title
import app.garrinor.ui.generated.resources.vault_unlock_biometric
import app.garrinor.ui.host.DesktopDeleteHostDialog
import app.garrinor.ui.host.HostList
import app.garrinor.ui.host.HostSection
import app.garrinor.ui.host.connectionTypeLabel
import app.garrinor.ui.host.pickAndParseRdpFile
import app.garrinor.ui.host.pickAndParseSshConfig
import app.garrinor.ui.host.rowLabel
import app.garrinor.ui.known.KnownHostsView
import app.garrinor.ui.remote.MobileRemoteDesktopView
import app.garrinor.ui.runbook.RunbookView
import app.garrinor.ui.runbook.runInActiveTab
import app.garrinor.ui.session.toSessionTab
import app.garrinor.ui.settings.AppearanceSection
import app.garrinor.ui.settings.SecuritySection
import app.garrinor.ui.settings.SettingRow
import app.garrinor.ui.settings.SettingToggleRow
import app.garrinor.ui.settings.TerminalSection
import app.garrinor.ui.settings.TrashSection
import app.garrinor.ui.snippet.SnippetPanel
import app.garrinor.ui.sync.AccountIdentityBlock
import app.garrinor.ui.sync.PairingShowDialog
import app.garrinor.ui.sync.SyncSetupDialog
import app.garrinor.ui.sync.SyncStatus
import app.garrinor.ui.sync.WebAccessCard
import app.garrinor.ui.sync.syncAnnouncement
import app.garrinor.ui.teams.TeamsView
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.tunnel.TunnelsView
import app.garrinor.ui.vault.VaultGateController
import app.garrinor.ui.vault.VaultView
import app.garrinor.ui.vault.biometricPrompt
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

// The phone's tab and route screens. Most routes show the view the desktop has for the job.

/** The More tab's entries, each the route it pushes, with its symbol. */
private val MORE_ROUTES = listOf(
    MobileRoute.Vault to "key", MobileRoute.Snippets to "bolt", MobileRoute.Runbooks to "checklist",
    MobileRoute.Ports to "swap_horiz", MobileRoute.Known to "verified_user", MobileRoute.Team to "groups",
    MobileRoute.Sync to "sync", MobileRoute.Appearance to "palette", MobileRoute.Security to "lock",
    MobileRoute.Ai to "auto_awesome", MobileRoute.KeepAlive to "battery_charging_full",
    MobileRoute.Trash to "delete", MobileRoute.About to "info",
)

/**
 * Maps each route to its heading string. Terminal, Vnc and HostDetail share one fallback string;
 * the Vnc screen uses it when there is no active tab. The when has no else branch, so a new
 * MobileRoute does not compile until it gets a title here.
 */
private fun MobileRoute.title(): StringResource = when (this) {
    MobileRoute.Vault -> Res.string.vault_title
    MobileRoute.Snippets -> Res.string.lib_snippets_screen_title
    MobileRoute.Runbooks -> Res.string.runbook_section
    MobileRoute.Ports -> Res.string.ports_title
    MobileRoute.Known -> Res.string.known_title
    MobileRoute.Team -> Res.string.lib_teams_title
    MobileRoute.Sync -> Res.string.settings_tab_sync
    MobileRoute.Appearance -> Res.string.settings_tab_appearance
    MobileRoute.Security -> Res.string.settings_tab_security
    MobileRoute.Ai -> Res.string.more_ai_privacy
    MobileRoute.KeepAlive -> Res.string.conn_field_keep_alive
    MobileRoute.Trash -> Res.string.settings_tab_trash
    MobileRoute.About -> Res.string.more_about
    MobileRoute.Files -> Res.string.sftp_title
    MobileRoute.Terminal, MobileRoute.Vnc, MobileRoute.HostDetail -> Res.string.term_mobile_title_fallback
}

/** The screen of the selected tab, with room below for the tab bar over it. */
@Composable
internal fun MobileTabPane(state: MobileDesignState, onLock: (() -> Unit)?) {
    // The title and the body are chosen by two whens over the same tab.
    Column(Modifier.fillMaxSize().background(Garrinor.colors.bg).padding(bottom = 64.dp)) {
        val title = when (state.tab) {
            MobileTab.Hosts -> Res.string.nav_tab_hosts
            MobileTab.Desktops -> Res.string.nav_tab_desktops
            MobileTab.Sessions -> Res.string.nav_tab_sessions
            MobileTab.More -> Res.string.nav_tab_more
        }
        Txt(stringResource(title), Modifier.padding(start = 18.dp, top = 16.dp), Garrinor.colors.textBright, 22.sp, FontWeight.Bold)
        when (state.tab) {
            // Hosts and Desktops share MobileHostsTab and differ only in the HostSection they
            // pass.
            MobileTab.Hosts -> MobileHostsTab(state, HostSection.Connections)
            MobileTab.Desktops -> MobileHostsTab(state, HostSection.RemoteDesktops)
            MobileTab.Sessions -> MobileSessionsTab(state)
            MobileTab.More -> MobileMoreTab(state, onLock)
        }
    }
}

/**
 * Shows one section's host list together with its delete question. It extends ColumnScope so that
 * weight(1f) gives the list the height left under the title. The host awaiting deletion is held in
 * local state. Setting it opens the dialog, and both cancel and confirm set it back to null.
 */
@Composable
private fun ColumnScope.MobileHostsTab(state: MobileDesignState, section: HostSection) {
    val hosts = LocalHosts.current
    // The file pickers are launched in this scope. rememberCoroutineScope cancels a pick that is
    // still pending once the tab leaves composition.
    val scope = rememberCoroutineScope()
    var deleting by remember { mutableStateOf<Host?>(null) }
    // A box, so that the delete question lies over the list.
    Box(Modifier.weight(1f)) {
        // Import is offered by section: an SSH config only under Connections, and an RDP file only
        // under Remote Desktops, with the other callback null. A parse result is stored in
        // state.sshImport or state.rdpImport. A null result stores nothing, so nothing opens.
        HostList(
            section, state.recentHostIds,
            onNew = { state.openNewConn(section) },
            onEdit = state::openHostDetail,
            onDuplicate = state::openDuplicateConn,
            onDelete = { deleting = it },
            modifier = Modifier.fillMaxSize(),
            onGroup = state::renameGroup,
            onImportSshConfig = if (section == HostSection.Connections) {
                { scope.launch { pickAndParseSshConfig()?.let { state.sshImport = it } } }
            } else null,
            onImportRdpFile = if (section == HostSection.RemoteDesktops) {
                { scope.launch { pickAndParseRdpFile()?.let { state.rdpImport = it } } }
            } else null,
        )
        // Confirming deletes by id through LocalHosts. When that is null, confirming only closes
        // the dialog.
        deleting?.let { host -> DesktopDeleteHostDialog(host, { deleting = null }) { hosts?.delete(host.id); deleting = null } }
    }
}

/**
 * Lists the open session tabs. With no sessions provider the list is empty and only the no-session
 * notice shows. Tapping a row first makes that tab active and then pushes Vnc if the tab has a
 * desktop, or Terminal otherwise. Vnc reads the active tab, so the order of these two calls
 * matters.
 */
@Composable
private fun MobileSessionsTab(state: MobileDesignState) {
    val sessions = LocalSessions.current
    val tabs = sessions?.tabs.orEmpty()
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (tabs.isEmpty()) Txt(stringResource(Res.string.term_no_active_session), color = Garrinor.colors.dim)
        tabs.forEach { tab ->
            val view = tab.toSessionTab()
            // The icon string is empty, so MobileRow draws no symbol and the status dot below
            // takes its place.
            MobileRow("", Modifier, {
                sessions?.activate(tab.id)
                state.push(if (tab.desktop != null) MobileRoute.Vnc else MobileRoute.Terminal)
            }) {
                // The dot is moss only when SessionDot.On, and faint for every other state.
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (view.dot == SessionDot.On) Garrinor.colors.moss else Garrinor.colors.faint))
                Column(Modifier.weight(1f)) {
                    Txt(view.name, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Txt(tab.subtitle, color = Garrinor.colors.dim, fontSize = 12.sp)
                }
                IconBtn("close", { sessions?.close(tab.id) })
            }
        }
    }
}

/**
 * Each More entry pushes its route. The test tag "more." plus the enum name, such as "more.Vault",
 * gives UI tests a stable handle. The lock row appears only when onLock is given, and it calls
 * onLock directly instead of pushing a route.
 */
@Composable
private fun MobileMoreTab(state: MobileDesignState, onLock: (() -> Unit)?) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        MORE_ROUTES.forEach { (route, icon) ->
            MobileRow(icon, Modifier.testTag("more.${route.name}"), { state.push(route) }) {
                Txt(stringResource(route.title()), Modifier.weight(1f), fontSize = 14.sp)
            }
        }
        onLock?.let { MobileRow("lock", Modifier, it) { Txt(stringResource(Res.string.more_lock), fontSize = 14.sp, color = Garrinor.colors.sunset) } }
    }
}

/** A tappable list row: a symbol, then [content]. */
@Composable
private fun MobileRow(icon: String, modifier: Modifier, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // clip comes before background, so the background is rounded. clickable comes before padding,
    // so the whole row, padding included, takes the tap.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Garrinor.colors.surface)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty icon string means no symbol, as in the sessions list.
        if (icon.isNotEmpty()) Sym(icon, 20.sp, Garrinor.colors.cyan)
        content()
    }
}

/** The screen of a pushed [route]; back pops it. */
@Composable
internal fun MobileRoutePane(state: MobileDesignState, route: MobileRoute) {
    // Whole views such as the vault, tunnels, known hosts, teams, snippets and runbooks are pushed
    // with scroll = false and fill a box. Settings-like sections are stacked in the scrolled,
    // padded column. The when covers every route without an else branch.
    when (route) {
        MobileRoute.Terminal -> MobileTerminalScreen(state)
        MobileRoute.Ai -> MobileAiScreen(state)
        MobileRoute.About -> MobileAboutScreen(state)
        // The screen is titled with the active tab's name, or the fallback heading. With no active
        // tab, or a tab without a desktop, only the header shows.
        MobileRoute.Vnc -> {
            val tab = LocalSessions.current?.active
            MobilePushed(tab?.displayTitle ?: stringResource(route.title()), state, scroll = false) {
                tab?.desktop?.let { MobileRemoteDesktopView(it, Modifier.fillMaxSize()) }
            }
        }
        MobileRoute.Files -> MobileFilesScreen(state)
        MobileRoute.HostDetail -> MobileHostDetail(state)
        MobileRoute.Vault -> MobilePushed(stringResource(route.title()), state, scroll = false) { VaultView() }
        MobileRoute.Ports -> MobilePushed(stringResource(route.title()), state, scroll = false) { TunnelsView(compact = true) }
        MobileRoute.Known -> MobilePushed(stringResource(route.title()), state, scroll = false) { KnownHostsView(compact = true) }
        MobileRoute.Team -> MobilePushed(stringResource(route.title()), state, scroll = false) { TeamsView() }
        MobileRoute.Snippets -> MobilePushed(stringResource(route.title()), state, scroll = false) { MobileSnippets(state) }
        MobileRoute.Runbooks -> MobilePushed(stringResource(route.title()), state, scroll = false) {
            val runner = LocalRunbookRunner.current
            // Without a runbook runner the body stays empty under the header.
            if (runner != null) {
                // runInActiveTab receives the sessions provider as it is, even when that is null.
                RunbookView(runner, runInActiveTab(runner, LocalSessions.current), LocalRunbooks.current, LocalRunbookHistory.current, Modifier.fillMaxSize())
            }
        }
        // The desktop's appearance and terminal sections come first, then two phone-only toggles.
        // Each toggle writes the negation of the current value through the state's setter.
        MobileRoute.Appearance -> MobilePushed(stringResource(route.title()), state) {
            AppearanceSection(state)
            TerminalSection(state)
            ToggleRow(stringResource(Res.string.mobile_hide_system_bars), state.hideSessionSystemBars, { state.setHideSessionSystemBars(!state.hideSessionSystemBars) })
            ToggleRow(stringResource(Res.string.term_open_path_in_files), state.openFilePathsInSftp, { state.setOpenFilePathsInSftp(!state.openFilePathsInSftp) })
        }
        MobileRoute.Security -> MobilePushed(stringResource(route.title()), state) { MobileSecurity(state) }
        MobileRoute.Trash -> MobilePushed(stringResource(route.title()), state) { TrashSection() }
        MobileRoute.Sync -> MobilePushed(stringResource(route.title()), state) { MobileSync() }
        MobileRoute.KeepAlive -> MobilePushed(stringResource(route.title()), state) { MobileKeepAlive() }
    }
}

/**
 * A pushed screen: its header, then [content], scrolled and padded in a column when [scroll];
 * else a whole view in a box, where the view's own dialogs lie over it.
 */
@Composable
private fun MobilePushed(title: String, state: MobileDesignState, scroll: Boolean = true, content: @Composable () -> Unit) {
    // The body takes weight(1f), so it fills the height under the header.
    Column(Modifier.fillMaxSize().background(Garrinor.colors.bg)) {
        MobilePushHeader(title, state::pop)
        val body = Modifier.weight(1f).fillMaxWidth()
        // In the scrolled branch, verticalScroll comes before the horizontal padding, so the 18 dp
        // margins sit inside the scrolled content.
        if (scroll) {
            Column(
                body.verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { content() }
        } else {
            Box(body) { content() }
        }
    }
}

/** The focused session's files, opened over its connection on first use. */
@Composable
private fun MobileFilesScreen(state: MobileDesignState) {
    // produceState starts from the controller's files as they are when first seen. Its producer
    // runs again whenever the controller or its uiState changes. Only in the Connected state does
    // it replace the value with openFiles' result. A throw there leaves null, and the no-session
    // notice shows.
    val controller = LocalSessions.current?.active?.controller
    val files by produceState(controller?.files, controller, controller?.uiState) {
        if (controller?.uiState is ConnectionUiState.Connected) value = runCatching { controller.openFiles() }.getOrNull()
    }
    // files is a delegated property and cannot be smart-cast, so it is copied into a local val for
    // the null check below.
    val coordinator = files
    if (controller != null && coordinator != null) {
        // The reveal request is passed in together with a callback that takes it from the
        // controller once the view has used it.
        MobileFilesView(coordinator, state::pop, controller.revealRequest) { controller.takeRevealRequest() }
    } else {
        MobilePushed(stringResource(Res.string.sftp_title), state) {
            MobileTerminalNotice("folder_off", stringResource(Res.string.term_no_active_session))
        }
    }
}

/** What is saved for the host, and what can be done with it. */
@Composable
private fun MobileHostDetail(state: MobileDesignState) {
    // Prefers the stored copy found by id, so edits saved since the host was opened show here. It
    // falls back to the host held in state when there is no hosts provider or the id is no longer
    // found.
    val host = state.detailHost?.let { LocalHosts.current?.find(it.id) ?: it }
    MobilePushed(host?.let(::rowLabel).orEmpty(), state) {
        // With no host, the screen is left with an empty title and no body.
        if (host == null) return@MobilePushed
        val rows = listOf(
            HostDetailRow(stringResource(Res.string.conn_field_protocol), connectionTypeLabel(host.connectionType), false),
            HostDetailRow(stringResource(Res.string.conn_field_host_address), host.address, true),
            HostDetailRow(stringResource(Res.string.conn_field_port), host.port.toString(), true),
            HostDetailRow(stringResource(Res.string.conn_field_username), host.username, true),
            HostDetailRow(stringResource(Res.string.shtail_group_label), host.group.orEmpty(), false),
            HostDetailRow(stringResource(Res.string.conn_field_tags), host.tags.joinToString("  ") { "#$it" }, false),
            HostDetailRow(stringResource(Res.string.conn_field_notes), host.notes, false),
        )
        // Blank values are skipped, so a host with no notes or tags shows no such rows. Tags
        // ["web", "prod"] become "#web  #prod". The port is never blank, so it always shows.
        rows.filter { it.value.isNotBlank() }.forEach { row ->
            MobileFormField(row.label) {
                // Address, port and username are shown in the monospace font.
                Txt(row.value, fontSize = 14.sp, fontFamily = if (row.mono) LocalFonts.current.mono else null)
            }
        }
        Spacer(Modifier.height(8.dp))
        val connect = LocalConnectHost.current
        val openSftp = LocalOpenSftp.current
        // A null connect callback leaves the button doing nothing. The Files button appears only
        // for connection types that use SSH authentication.
        MobileSheetButton(stringResource(Res.string.shell_connect), { connect?.invoke(host) }, Modifier.fillMaxWidth(), "login", primary = true)
        if (host.connectionType.usesSshAuth) MobileSheetButton(stringResource(Res.string.sftp_title), { openSftp(host) }, Modifier.fillMaxWidth(), "folder")
        MobileSheetButton(stringResource(Res.string.hosts_edit), { state.openEditConn(host) }, Modifier.fillMaxWidth(), "edit")
        MobileSheetButton(stringResource(Res.string.hosts_duplicate), { state.openDuplicateConn(host) }, Modifier.fillMaxWidth(), "content_copy")
        // The delete flag lives with this screen. Confirming deletes the host, closes the dialog
        // and pops back, since the screen's host is gone.
        var deleting by remember { mutableStateOf(false) }
        MobileSheetButton(stringResource(Res.string.hosts_delete), { deleting = true }, Modifier.fillMaxWidth(), "delete", danger = true)
        val hosts = LocalHosts.current
        if (deleting) DesktopDeleteHostDialog(host, { deleting = false }) { hosts?.delete(host.id); deleting = false; state.pop() }
    }
}

/** The snippets; a run goes to the session in front and shows its terminal. */
@Composable
private fun MobileSnippets(state: MobileDesignState) {
    // Shows nothing without a snippet manager. The terminal is found only when the active session
    // is Connected.
    val manager = LocalSnippets.current ?: return
    val terminal = (LocalSessions.current?.active?.controller?.uiState as? ConnectionUiState.Connected)?.terminal
    SnippetPanel(manager, { entry ->
        if (terminal != null) {
            manager.run(entry.id, terminal.recording, sendWithNewline = true) { text, secrets -> terminal.sendUserInputGuarded(text, secrets) }
            state.push(MobileRoute.Terminal)
        }
    }, Modifier.fillMaxSize())
}

/** The account's sync: its state, setting it up, linking a device, syncing now. */
@Composable
private fun MobileSync() {
    // Shows nothing without sync. The status flow is collected as state, so the screen follows
    // every status change. An Online status shows the account and its actions. Any other status
    // offers only setup.
    val sync = LocalSync.current ?: return
    val status by sync.status.collectAsState()
    var setup by remember { mutableStateOf(false) }
    var pairing by remember { mutableStateOf(false) }
    Txt(syncAnnouncement(status), color = Garrinor.colors.dim)
    val online = status as? SyncStatus.Online
    if (online != null) {
        AccountIdentityBlock(online.accountId)
        GhostButton(stringResource(Res.string.settings_sync_now), { sync.syncNow() }, icon = "sync")
        GhostButton(stringResource(Res.string.settings_link_device), { pairing = true }, icon = "qr_code")
        WebAccessCard(sync)
        GhostButton(stringResource(Res.string.settings_disconnect), { sync.disconnect() }, color = Garrinor.colors.sunset)
    } else {
        PrimaryButton(stringResource(Res.string.settings_set_up_sync), { setup = true }, icon = "cloud_sync")
    }
    // Each dialog is shown from a local flag and clears that flag through its close callback.
    if (setup) SyncSetupDialog(sync) { setup = false }
    if (pairing) PairingShowDialog(sync) { pairing = false }
}

/** Whether the phone lets sessions live in the background, and the ways to let it. */
@Composable
private fun MobileKeepAlive() {
    // A null bridge counts as fine. Then the OK text shows and no button appears. With a bridge,
    // the allow button shows only while the app is not yet allowed, and the app-settings button
    // always shows.
    val bridge = LocalKeepAliveBridge.current
    Txt(stringResource(Res.string.keepalive_body), color = Garrinor.colors.dim, lineHeight = 18.sp)
    if (bridge == null || bridge.isOptimizedForKeepAlive()) {
        Txt(stringResource(Res.string.keepalive_ok), color = Garrinor.colors.moss)
    } else {
        PrimaryButton(stringResource(Res.string.keepalive_allow), bridge::requestKeepAliveOptimization)
    }
    // The autostart button appears only where the bridge supports it, and its label includes the
    // bridge's manufacturer.
    if (bridge?.isKeepAliveConfigSupported() == true) {
        GhostButton(stringResource(Res.string.keepalive_autostart, bridge.manufacturer), bridge::openAutostartSettings)
    }
    bridge?.let { GhostButton(stringResource(Res.string.keepalive_app_settings), it::openAppDetailsSettings) }
}

/** Security: biometric unlock on or off, when the master password last changed, then the desktop's section. */
@Composable
private fun MobileSecurity(state: MobileDesignState) {
    // A gate is built only when there is a vault. It is remembered against the vault, the
    // biometrics and the log, and it is created with offerSync = false.
    val vault = LocalVault.current
    val biometrics = LocalVaultBiometrics.current
    val log = LocalSecurityLog.current
    val gate = remember(vault, biometrics, log) { vault?.let { VaultGateController(it, biometrics, log, offerSync = false) } }
    // Bumped by each switch, so the switch, the date and the events are read again.
    val reload = remember { mutableStateOf(0) }
    // Reloaded when the gate or the reload counter changes. A null result hides the
    // password-changed row.
    val lastChange by produceState<String?>(null, gate, reload.value) { value = loadLastPasswordChange(gate) }
    val prompt = biometricPrompt()
    val scope = rememberCoroutineScope()
    // The switch appears only with a gate and with biometrics that report themselves available.
    if (gate != null && biometrics?.isAvailable == true) {
        SettingToggleRow(stringResource(Res.string.vault_unlock_biometric), stringResource(Res.string.vault_biometric_offer_body), gate.biometricEnabled) {
            scope.launch {
                // A failed enrolment leaves biometrics off.
                try {
                    toggleBiometric(gate, prompt, prompt, reload)
                } catch (_: BiometricException) {
                }
            }
        }
    }
    lastChange?.let { SettingRow(stringResource(Res.string.settings_event_password_changed), "") { Txt(it, color = Garrinor.colors.faint, fontSize = 12.sp) } }
    // The events loader is remembered against the gate and the reload value, so each toggle hands
    // SecuritySection a new loader.
    SecuritySection(state, remember(gate, reload.value) { suspend { loadRecentSecurityEvents(gate) } })
}
