/*
 * Holds the desktop shell's UI state: what is in front, which dialogs, panels and overlays are
 * open, and the user's groups and recent hosts. Each field is Compose state with a private setter,
 * so changes go through the named open, close, request and dismiss methods and recompose whatever
 * reads them. Collapsed groups, custom groups and recent host ids start from the constructor's
 * values and report each change to their callback, so the owner can store them. The rest lasts
 * only as long as the instance. remoteChromeHidden combines immersive mode, the remote desktop
 * being in front and the overlay state into one flag.
 */
package app.garrinor.ui.app

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.host.Host
import app.garrinor.shared.host.HostDraft
import app.garrinor.shared.ssh.SshConfigParseResult
import app.garrinor.shared.terminal.Asciicast
import app.garrinor.ui.design.FolderCollapse
import app.garrinor.ui.host.HostSection
import app.garrinor.ui.session.BroadcastController
import app.garrinor.ui.terminal.CastOpenResult
import app.garrinor.ui.terminal.RecordingOutcome
import kotlinx.serialization.Serializable

/** The desktop's workspace views beside the host sections. */
enum class DesktopView { Terminal, Files, Tunnels, KnownHosts, Teams, Vault, Snippets, Runbooks, Trash }

/** A panel laid over the whole window. */
enum class AppOverlay { Assistant }

/** A group the user made in a host section's list before any host is in it. */
@Serializable
data class CustomGroup(val name: String, val section: HostSection)

/** Whether the desktop drops its title bar, rail and status bar: a remote desktop in control mode. */
fun remoteChromeHidden(immersive: Boolean, desktopInFront: Boolean, overlayOpen: Boolean): Boolean =
    immersive && desktopInFront && !overlayOpen

/** How many recently connected hosts are kept. */
private const val RECENT_HOSTS = 8

/**
 * What the desktop shows: the section or view in front, its dialogs and overlays, the groups and
 * recent hosts. Each `on…Change` callback hears the new value whenever that value changes.
 */
@Stable
class DesktopDesignState(
    val settings: DesktopSettingsState = DesktopSettingsState(),
    initialCollapsedGroups: Set<String> = emptySet(),
    private val onCollapsedGroupsChange: (Set<String>) -> Unit = {},
    initialRecentHostIds: List<String> = emptyList(),
    private val onRecentHostIdsChange: (List<String>) -> Unit = {},
    initialCustomGroups: List<CustomGroup> = emptyList(),
    private val onCustomGroupsChange: (List<CustomGroup>) -> Unit = {},
) : FolderCollapse {
    // Starts on Connections, with no view in front and no host selected.
    var hostSection by mutableStateOf(HostSection.Connections)
        private set
    /** The view in front of the section, null to show the section. */
    var view: DesktopView? by mutableStateOf(null)
        private set
    var selectedHostId: String? by mutableStateOf(null)
        private set

    // Switching section drops any view so the section itself shows, which makes this the only way
    // back from a view. showView leaves the section unchanged underneath.
    fun showSection(section: HostSection) {
        hostSection = section
        view = null
    }

    fun showView(view: DesktopView) {
        this.view = view
    }

    // Only the id is kept, not the Host value.
    fun selectHost(host: Host) {
        selectedHostId = host.id
    }

    // --- The host form ---
    var modalOpen by mutableStateOf(false)
        private set
    var modalSection by mutableStateOf(HostSection.Connections)
        private set
    var editingHost: Host? by mutableStateOf(null)
        private set
    var duplicatingHost: Host? by mutableStateOf(null)
        private set

    // The three entry points differ only in which host fills the form: none for a new host, the
    // host itself for an edit, or the host as the source of a duplicate. A new host defaults to
    // the section in front.
    fun openNewModal(section: HostSection = hostSection) = openModal(section, null, null)

    fun openEditModal(host: Host) = openModal(hostSection, host, null)

    fun openDuplicateModal(host: Host) = openModal(hostSection, null, host)

    // Both hosts are set on every open, so opening one mode clears any host left from the other.
    private fun openModal(section: HostSection, edit: Host?, duplicate: Host?) {
        modalSection = section
        editingHost = edit
        duplicatingHost = duplicate
        modalOpen = true
    }

    // Clears both hosts so the next open can't show a stale form; modalSection is left as it was.
    fun closeModal() {
        modalOpen = false
        editingHost = null
        duplicatingHost = null
    }

    // --- Imports ---
    var sshImport: SshConfigParseResult? by mutableStateOf(null)
        private set
    // Each import dialog is open exactly while its result is held, and closing it drops the
    // result.
    val sshImportOpen: Boolean get() = sshImport != null
    var rdpImport: HostDraft? by mutableStateOf(null)
        private set
    val rdpImportOpen: Boolean get() = rdpImport != null

    fun beginSshImport(result: SshConfigParseResult) {
        sshImport = result
    }

    fun closeSshImport() {
        sshImport = null
    }

    fun beginRdpImport(draft: HostDraft) {
        rdpImport = draft
    }

    fun closeRdpImport() {
        rdpImport = null
    }

    // --- Panels ---
    var commandPaletteOpen by mutableStateOf(false)
        private set
    var broadcastOpen by mutableStateOf(false)
        private set
    // One BroadcastController per state, created with it rather than when the panel opens, so it
    // lasts as long as this instance.
    val broadcast = BroadcastController()
    var settingsOpen by mutableStateOf(false)
        private set
    var syncSetupOpen by mutableStateOf(false)
        private set
    var pairingOpen by mutableStateOf(false)
        private set

    fun openCommandPalette() {
        commandPaletteOpen = true
    }

    fun closeCommandPalette() {
        commandPaletteOpen = false
    }

    fun openBroadcast() {
        broadcastOpen = true
    }

    fun closeBroadcast() {
        broadcastOpen = false
    }

    fun openSettings() {
        settingsOpen = true
    }

    fun closeSettings() {
        settingsOpen = false
    }

    fun openSyncSetup() {
        syncSetupOpen = true
    }

    fun closeSyncSetup() {
        syncSetupOpen = false
    }

    fun openPairing() {
        pairingOpen = true
    }

    fun closePairing() {
        pairingOpen = false
    }

    // --- Recordings ---
    /**
     * Flips with each Play action, so the shell's file picker starts anew; taking the request (see
     * [takeCastOpenRequest]) leaves it as it is and so doesn't cancel the pick it starts.
     */
    var castOpenRequested by mutableStateOf(false)
        private set
    // Set by requestCastOpen and cleared by takeCastOpenRequest. It is plain, not Compose state,
    // since only the toggle needs to reach the shell.
    private var castOpenPending = false
    var castRecording: Asciicast? by mutableStateOf(null)
        private set
    var castInvalid by mutableStateOf(false)
        private set
    var recordingNotice: RecordingOutcome? by mutableStateOf(null)
        private set

    // The toggle changes instead of being set to true, so two Play actions in a row still give two
    // changes for the shell to see. Example: false becomes true, then false again.
    fun requestCastOpen() {
        castOpenPending = true
        castOpenRequested = !castOpenRequested
    }

    /** Whether the Play action asked for a recording; the request is taken. */
    fun takeCastOpenRequest(): Boolean = castOpenPending.also { castOpenPending = false }

    // A loaded cast is shown, an invalid file raises the error flag, and a cancelled pick changes
    // nothing.
    fun showCast(result: CastOpenResult) {
        when (result) {
            is CastOpenResult.Loaded -> castRecording = result.cast
            CastOpenResult.Invalid -> castInvalid = true
            CastOpenResult.Cancelled -> Unit
        }
    }

    // Clears only the recording; the invalid-file flag is dismissed on its own.
    fun closeCast() {
        castRecording = null
    }

    fun dismissCastError() {
        castInvalid = false
    }

    fun showRecordingNotice(outcome: RecordingOutcome) {
        recordingNotice = outcome
    }

    fun dismissRecordingNotice() {
        recordingNotice = null
    }

    // --- Lock ---
    /** The built-in lock, used when the shell runs without a vault gate. */
    var locked by mutableStateOf(false)
        private set

    // Sets the built-in flag; unlock clears it with no further step.
    fun lock() {
        locked = true
    }

    fun unlock() {
        locked = false
    }

    // --- Confirmations ---
    var pendingClose: PendingClose? by mutableStateOf(null)
        private set
    var pendingPaneConnect: PendingPaneConnect? by mutableStateOf(null)
        private set
    var pendingDeleteHost: Host? by mutableStateOf(null)
        private set
    // Unlike the other confirmations, groupDialog has a public setter, so callers open it by
    // assigning a dialog and close it through dismissGroupDialog.
    var groupDialog: GroupDialog? by mutableStateOf(null)

    fun requestClose(close: PendingClose) {
        pendingClose = close
    }

    fun dismissClose() {
        pendingClose = null
    }

    fun requestPaneConnect(connect: PendingPaneConnect) {
        pendingPaneConnect = connect
    }

    fun dismissPaneConnect() {
        pendingPaneConnect = null
    }

    fun requestDeleteHost(host: Host) {
        pendingDeleteHost = host
    }

    fun dismissDeleteHost() {
        pendingDeleteHost = null
    }

    fun dismissGroupDialog() {
        groupDialog = null
    }

    // --- Groups and recent hosts ---
    var collapsedGroups: Set<String> by mutableStateOf(initialCollapsedGroups)
        private set
    var customGroups: List<CustomGroup> by mutableStateOf(initialCustomGroups)
        private set
    var recentHostIds: List<String> by mutableStateOf(initialRecentHostIds)
        private set

    override fun isGroupCollapsed(name: String): Boolean = name in collapsedGroups

    // Adds or removes the name, then reports the whole new set.
    override fun toggleGroupCollapsed(name: String) {
        collapsedGroups = if (name in collapsedGroups) collapsedGroups - name else collapsedGroups + name
        onCollapsedGroupsChange(collapsedGroups)
    }

    /** Takes the groups as they are stored, after an unlock. */
    fun loadCustomGroups(groups: List<CustomGroup>) {
        // Stores only when the list differs, so loading the same groups after an unlock doesn't
        // fire onCustomGroupsChange.
        if (groups != customGroups) storeCustomGroups(groups)
    }

    fun addCustomGroup(name: String, section: HostSection) {
        // The name is trimmed. A blank name, or an exact match of name and section, is dropped
        // without a callback. Example: "  Prod " in Connections is stored as "Prod", and adding
        // "Prod" there again does nothing.
        val group = CustomGroup(name.trim(), section)
        if (group.name.isNotEmpty() && group !in customGroups) storeCustomGroups(customGroups + group)
    }

    fun renameGroupName(from: String, to: String) {
        // Renames matching groups in every section and trims the new name. distinct() merges a
        // rename onto a group already present in the same section. The callback fires even when
        // nothing matched.
        storeCustomGroups(customGroups.map { if (it.name == from) it.copy(name = to.trim()) else it }.distinct())
    }

    fun removeCustomGroup(name: String) {
        // Removes the name from every section at once.
        storeCustomGroups(customGroups.filterNot { it.name == name })
    }

    // The only place customGroups changes, so the callback always gets exactly the stored list.
    private fun storeCustomGroups(groups: List<CustomGroup>) {
        customGroups = groups
        onCustomGroupsChange(groups)
    }

    fun recordRecentHost(id: String) {
        // Moves the id to the front, drops its older copy and keeps the first eight. Example: [b,
        // a, c] with a gives [a, b, c]; with eight ids stored, a new one pushes out the last.
        val next = (listOf(id) + recentHostIds.filterNot { it == id }).take(RECENT_HOSTS)
        // Reconnecting the host already first leaves the list equal, so no callback fires.
        if (next != recentHostIds) {
            recentHostIds = next
            onRecentHostIdsChange(next)
        }
    }

    // --- Overlays and the remote desktop's control mode ---
    var appOverlay: AppOverlay? by mutableStateOf(null)
        private set
    /** Set when the assistant opens by a shortcut: its input takes the keyboard once. */
    var assistantFocusRequested by mutableStateOf(false)
        private set
    var remoteImmersive by mutableStateOf(false)
        private set
    var sidebarHidden by mutableStateOf(false)
        private set

    // The focus flag stays true until consumeAssistantFocus clears it, so a panel reading it can
    // take the keyboard once.
    fun openAssistant() {
        appOverlay = AppOverlay.Assistant
        assistantFocusRequested = true
    }

    // Leaves assistantFocusRequested alone; only consumeAssistantFocus clears it.
    fun clearOverlay() {
        appOverlay = null
    }

    fun consumeAssistantFocus() {
        assistantFocusRequested = false
    }

    // Immersive mode alone doesn't hide the chrome: remoteChromeHidden also needs the remote
    // desktop in front and no overlay open.
    fun toggleRemoteImmersive() {
        remoteImmersive = !remoteImmersive
    }

    fun exitRemoteImmersive() {
        remoteImmersive = false
    }

    fun toggleSidebar() {
        sidebarHidden = !sidebarHidden
    }
}
