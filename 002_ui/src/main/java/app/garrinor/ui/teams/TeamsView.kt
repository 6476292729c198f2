/*
 * Builds the desktop Teams screen from the team coordinator found in LocalTeams. TeamsView
 * collects the coordinator's teams, error and spaces version flows, keeps the selection and dialog
 * state locally, and sends every user action through its local run, which marks the screen busy
 * while a coroutine calls an operation helper with the tick counter. Reads of shared record names
 * and activity are keyed on tick.value and the spaces version, so they run again after an
 * operation or a space change. TeamMemberTable and ScopesSection only render and report clicks
 * through callbacks. All dialogs are drawn after the main column, each shown while its nullable
 * state is set.
 */
package app.garrinor.ui.teams

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.team.TeamMember
import app.garrinor.shared.team.TeamMemberStatus
import app.garrinor.shared.team.TeamRole
import app.garrinor.shared.team.TeamScopeRef
import app.garrinor.ui.app.LocalSharedSessions
import app.garrinor.ui.app.LocalShowTerminal
import app.garrinor.ui.app.LocalTeams
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.ChipButton
import app.garrinor.ui.design.ConfirmActionDialog
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.lib_teams_accept
import app.garrinor.ui.generated.resources.lib_teams_activity
import app.garrinor.ui.generated.resources.lib_teams_change_role
import app.garrinor.ui.generated.resources.lib_teams_confirm_message
import app.garrinor.ui.generated.resources.lib_teams_create_title
import app.garrinor.ui.generated.resources.lib_teams_decline
import app.garrinor.ui.generated.resources.lib_teams_delete
import app.garrinor.ui.generated.resources.lib_teams_delete_scope
import app.garrinor.ui.generated.resources.lib_teams_empty
import app.garrinor.ui.generated.resources.lib_teams_invite
import app.garrinor.ui.generated.resources.lib_teams_invited
import app.garrinor.ui.generated.resources.lib_teams_leave
import app.garrinor.ui.generated.resources.lib_teams_member_invited
import app.garrinor.ui.generated.resources.lib_teams_peer_confirm
import app.garrinor.ui.generated.resources.lib_teams_remove
import app.garrinor.ui.generated.resources.lib_teams_role_admin
import app.garrinor.ui.generated.resources.lib_teams_role_member
import app.garrinor.ui.generated.resources.lib_teams_role_owner
import app.garrinor.ui.generated.resources.lib_teams_role_viewer
import app.garrinor.ui.generated.resources.lib_teams_scope_add
import app.garrinor.ui.generated.resources.lib_teams_scope_placeholder
import app.garrinor.ui.generated.resources.lib_teams_scopes
import app.garrinor.ui.generated.resources.lib_teams_share_empty
import app.garrinor.ui.generated.resources.lib_teams_share_host
import app.garrinor.ui.generated.resources.lib_teams_sync
import app.garrinor.ui.generated.resources.lib_teams_title
import app.garrinor.ui.generated.resources.lib_teams_unrotated
import app.garrinor.ui.generated.resources.lib_teams_unshare
import app.garrinor.ui.generated.resources.lib_teams_your_fingerprint
import app.garrinor.ui.generated.resources.share_live
import app.garrinor.ui.generated.resources.share_watch
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.generated.resources.shell_tip_close
import app.garrinor.ui.theme.Garrinor
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * These widths are also used by TeamMemberTableParts.headerRow, so the header and body columns
 * change together; together they take 304 dp of every row.
 */
internal val ROLE_WIDTH: Dp = 110.dp
internal val SEEN_WIDTH: Dp = 130.dp
internal val ACTIONS_WIDTH: Dp = 64.dp

/**
 * Formats epoch milliseconds in the system time zone to minute precision. DateTimeFormatter is
 * immutable, so one shared instance serves every row and the activity list.
 */
private val SEEN_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

/** A column title of the member grid. */
@Composable
internal fun HeaderCell(text: String, modifier: Modifier) {
    // The title is uppercased here, so callers pass normal case; the same cell also titles the
    // Scopes and Activity sections.
    Txt(text.uppercase(), modifier, Garrinor.colors.faint, 10.sp, FontWeight.SemiBold, letterSpacing = 0.5.sp)
}

/** One chip per role; the [selected] one is filled. */
@Composable
fun RoleChips(roles: List<TeamRole>, selected: TeamRole, onSelect: (TeamRole) -> Unit) {
    // The chips are shown in the order of the roles list, 6 dp apart.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Clicking the already filled chip also calls onSelect.
        roles.forEach { ChipButton(roleText(it), Garrinor.colors.cyan, { onSelect(it) }, filled = it == selected) }
    }
}

/**
 * An exhaustive when over TeamRole, so a new role needs a label here before the code compiles.
 */
@Composable
internal fun roleText(role: TeamRole): String = stringResource(
    when (role) {
        TeamRole.OWNER -> Res.string.lib_teams_role_owner
        TeamRole.ADMIN -> Res.string.lib_teams_role_admin
        TeamRole.MEMBER -> Res.string.lib_teams_role_member
        TeamRole.VIEWER -> Res.string.lib_teams_role_viewer
    },
)

/**
 * The desktop Teams view over [LocalTeams]: the teams, the chosen one's members, scopes, shared
 * hosts and activity, and the team dialogs. Nothing shows without a coordinator.
 */
@Composable
fun TeamsView() {
    // Returning before any remember means that no state is kept and nothing is drawn while no
    // coordinator is provided.
    val tc = LocalTeams.current ?: return
    AutoPullTeamsOnOnline()
    // collectAsState recomposes on every emission; version is used below as a key for rereading
    // scope record names and activity.
    val teams by tc.teams.collectAsState()
    val error by tc.error.collectAsState()
    val version by tc.spaces.version.collectAsState()
    val scope = rememberCoroutineScope()
    // Passed to every operation helper and used as a key below; bumping it forces the record names
    // and the activity list to be read again.
    val tick = remember { mutableStateOf(0) }
    // Id of the highlighted scope, or empty for none. It is shared with the confirm path through
    // teamsLiveViewConfirm.
    val selectedScope = remember { mutableStateOf("") }
    // The result of the invite lookup. It is cleared when the invite dialog opens and when the
    // peer field is edited, so the dialog never holds the lookup of an earlier entry.
    val preview = remember { mutableStateOf<InvitePreview?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Null means nothing has been picked, and the first team is shown.
    var selectedId by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    // The id of the team whose invite dialog is open; the other nullable states below work the
    // same way for their dialogs.
    var inviting by remember { mutableStateOf<String?>(null) }
    var confirmingPeer by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf<TeamsConfirm?>(null) }
    var roleTarget by remember { mutableStateOf<TeamMember?>(null) }
    var sharingInto by remember { mutableStateOf<TeamScopeRef?>(null) }
    // Falls back to the first team when nothing is selected or the selected team is no longer
    // listed. For example, with selectedId "b" and teams [a, c] it shows a. It is null only when
    // there are no teams.
    val team = teams.firstOrNull { it.id == selectedId } ?: teams.firstOrNull()
    // Read again whenever the coordinator or the team list changes; when it is null the
    // fingerprint line is hidden and the invite dialog gets null.
    val me = remember(tc, teams) { tc.ownFingerprint() }
    // Launches in the composition's scope, so leaving the screen cancels pending operations;
    // finally clears busy after success, failure or cancellation alike.
    fun run(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            try { block() } finally { busy = false }
        }
    }

    // Padding is applied after verticalScroll, so it scrolls with the content instead of framing
    // the viewport.
    Column(Modifier.fillMaxSize().background(Garrinor.colors.bg).verticalScroll(rememberScrollState()).padding(24.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Txt(stringResource(Res.string.lib_teams_title), Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            PrimaryButton(stringResource(Res.string.lib_teams_create_title), { creating = true }, icon = "group_add")
        }
        // Shown only when the coordinator has an own fingerprint.
        me?.let { Txt(stringResource(Res.string.lib_teams_your_fingerprint, it), Modifier.padding(top = 6.dp), Garrinor.colors.faint, 11.sp, fontFamily = LocalFonts.current.mono) }
        error?.let { e ->
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The suffix appears only for a positive count; for example unrotated = 2 appends
                // the formatted count after a space, and 0 appends nothing.
                val unrotated = if (e.unrotated > 0) " " + stringResource(Res.string.lib_teams_unrotated, e.unrotated) else ""
                Txt(teamsFailureText(e.failure) + unrotated, Modifier.weight(1f), Garrinor.colors.amber, 12.sp)
                // Dismissing clears the error in the coordinator, not a local copy, so the row
                // disappears for every collector.
                IconBtn("close", tc::clearError, tooltip = stringResource(Res.string.shell_tip_close))
            }
        }
        // Sessions teammates share live: watching one opens it read-only in a terminal tab.
        LocalSharedSessions.current?.let { shared ->
            LaunchedEffect(shared) { shared.refresh() }
            // A CompositionLocal can only be read in composable code, so it is captured here for
            // the non-composable onClick below.
            val showTerminal = LocalShowTerminal.current
            shared.shares.forEach { share ->
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Txt(stringResource(Res.string.share_live, share.teamName) + " · " + untrustedLabel(share.label), Modifier.weight(1f), fontSize = 12.5.sp)
                    // The terminal is brought forward only when watch returns a non-null result.
                    ChipButton(stringResource(Res.string.share_watch), Garrinor.colors.cyan, { if (shared.watch(share) != null) showTerminal() })
                }
            }
        }
        if (teams.isEmpty()) Txt(stringResource(Res.string.lib_teams_empty), Modifier.padding(top = 16.dp), Garrinor.colors.dim, 12.5.sp)
        Row(Modifier.padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Filled follows the effective team, including the fallback, not selectedId itself.
            teams.forEach { t -> ChipButton(untrustedLabel(t.name), Garrinor.colors.cyan, { selectedId = t.id }, filled = t.id == team?.id) }
        }
        team?.let { t ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Txt(untrustedLabel(t.name), Modifier.weight(1f), Garrinor.colors.textBright, 15.sp, FontWeight.SemiBold)
                // A pending invite offers only accept and decline; the role, sync, invite and
                // leave controls need accepted membership.
                if (t.status == TeamMemberStatus.INVITED) {
                    PrimaryButton(stringResource(Res.string.lib_teams_accept), { run { teamsLiveViewAccept(tc, t, tick) } })
                    GhostButton(stringResource(Res.string.lib_teams_decline), { run { teamsLiveViewDecline(tc, t, tick) } })
                } else {
                    Txt(roleText(t.role), color = Garrinor.colors.dim, fontSize = 12.sp)
                    IconBtn("sync", { run { teamsLiveViewRefreshAndSync(tc, t, tick) } }, tooltip = stringResource(Res.string.lib_teams_sync))
                    // The preview is cleared before the dialog opens, so a lookup made for another
                    // invite does not carry over.
                    if (t.role.manages) PrimaryButton(stringResource(Res.string.lib_teams_invite), { preview.value = null; inviting = t.id }, icon = "person_add")
                    // Owners can only delete and everyone else can only leave; both go through the
                    // confirmation dialog instead of acting at once.
                    if (t.role == TeamRole.OWNER) GhostButton(stringResource(Res.string.lib_teams_delete), { confirm = TeamsConfirm.Delete(t.id) })
                    else GhostButton(stringResource(Res.string.lib_teams_leave), { confirm = TeamsConfirm.Leave(t.id) })
                }
            }
            // return@let skips the member grid, the scopes and the activity for a team that has
            // not been accepted yet.
            if (t.status == TeamMemberStatus.INVITED) {
                Txt(stringResource(Res.string.lib_teams_invited), Modifier.padding(top = 8.dp), Garrinor.colors.dim, 12.5.sp)
                return@let
            }
            // The vault state controls the confirm-key buttons and the own account id hides
            // actions on one's own row. A scope chip toggles: an account already in the grants is
            // revoked, any other account is granted.
            TeamMemberTable(
                t, tc.vault.isUnlocked(), tc.ownAccountId(),
                onRole = { roleTarget = it },
                onConfirmKey = { confirmingPeer = it.accountId },
                onRemove = { confirm = TeamsConfirm.Remove(t.id, it.accountId) },
                onGrant = { s, m -> run { if (m.accountId in s.grants) teamsLiveViewRevokeScope(tc, t, s, m.accountId, tick) else teamsLiveViewGrantScope(tc, t, s, m.accountId, tick) } },
            )
            // Computed in composition and kept until the team id, the spaces version or tick
            // changes, so a share, unshare or sync reloads the names.
            ScopesSection(t, remember(t.id, version, tick.value) { tc.sharedRecordNames(t.id) }, selectedScope,
                onCreate = { name -> run { teamsLiveViewCreateScope(tc, t, name, tick) } },
                onDelete = { confirm = TeamsConfirm.DeleteScope(t.id, it) },
                onShare = { sharingInto = TeamScopeRef(t.id, it) },
                onUnshare = { scopeId, recordId -> run { teamsLiveViewUnshareRecord(tc, t, scopeId, recordId, tick) } },
            )
            // produceState starts with an empty list and runs the suspend fetch outside
            // composition; a change to any key cancels the running fetch and starts a new one.
            val activity = produceState(emptyList<String>(), t.id, tick.value, version) {
                // Merges the per-scope maps into one map from record id to name; when the same
                // record id appears twice, the scope folded last wins, as Map plus does.
                val names = tc.sharedRecordNames(t.id).values.fold(emptyMap<String, String>()) { all, m -> all + m }
                // A null activity shows nothing, and a record missing from every scope is shown by
                // its raw id.
                value = tc.activity(t.id)?.entries.orEmpty().map { "${SEEN_FORMAT.format(Instant.ofEpochMilli(it.at))} · ${it.accountId} · ${names[it.recordId] ?: it.recordId}" }
            }.value
            // The section stays hidden until the fetch returns entries, including while the first
            // load runs.
            if (activity.isNotEmpty()) {
                HeaderCell(stringResource(Res.string.lib_teams_activity), Modifier.padding(top = 20.dp, bottom = 6.dp))
                // The whole line goes through untrustedLabel because it embeds account ids and
                // record names.
                activity.forEach { Txt(untrustedLabel(it), color = Garrinor.colors.dim, fontSize = 11.5.sp) }
            }
        }
    }

    // The dialog closes before the operation starts, so it does not wait on the network.
    if (creating) CreateTeamDialog({ creating = false }) { name -> creating = false; run { createTeamAndRefresh(tc, name, tick) } }
    // The dialog gets the whole team list with the chosen id, and busy so it can reflect a running
    // lookup.
    inviting?.let { id ->
        InviteMemberDialogForTeam(
            teams, id, preview.value, me, busy,
            onLookup = { run { previewPeerInto(tc, it, preview) } },
            onEdited = { preview.value = null },
            onSend = { teamId, verified, role -> inviting = null; run { inviteAndRefresh(tc, teamId, verified, role, tick) } },
            onDismiss = { inviting = null },
        )
    }
    // The dialog closes before the confirmation runs; dismissing it only clears the account.
    confirmingPeer?.let { account ->
        ConfirmPeerKeyDialogFor(tc, account, busy, { confirmingPeer = null; run { confirmPeerAndRefresh(tc, it, tick) } }, { confirmingPeer = null })
    }
    // The title also labels the confirm button, so each destructive action reads the same in both
    // places.
    confirm?.let { c ->
        val title = stringResource(
            when (c) {
                is TeamsConfirm.Leave -> Res.string.lib_teams_leave
                is TeamsConfirm.Delete -> Res.string.lib_teams_delete
                is TeamsConfirm.Remove -> Res.string.lib_teams_remove
                is TeamsConfirm.DeleteScope -> Res.string.lib_teams_delete_scope
            },
        )
        // confirm is cleared before running, and the captured c keeps the variant for
        // teamsLiveViewConfirm.
        ConfirmActionDialog(title, stringResource(Res.string.lib_teams_confirm_message), title,
            { confirm = null; run { teamsLiveViewConfirm(c, tc, selectedScope, tick) } }, { confirm = null })
    }
    roleTarget?.let { member ->
        if (team == null) return@let
        TeamsDialogCard({ roleTarget = null }, stringResource(Res.string.lib_teams_change_role)) {
            Txt(stringResource(Res.string.lib_teams_change_role), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Txt(untrustedLabel(member.accountId), Modifier.padding(vertical = 10.dp), Garrinor.colors.dim, 12.5.sp)
            // The choices come from the viewer's own role, that is, only roles declared after it,
            // with the member's current role filled.
            RoleChips(team.role.assignableRoles(), member.role) { role ->
                roleTarget = null
                run { changeRoleAndRefresh(tc, team, member, role, tick) }
            }
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.End) {
                CancelButton(stringResource(Res.string.shell_cancel), { roleTarget = null })
            }
        }
    }
    // The host list is read from the vault once per target scope; a host without an address shows
    // an empty string.
    sharingInto?.let { ref ->
        val hosts = remember(ref) { tc.vault.list("host").map { ShareItem(it.id, recordName(it), recordField(it, "address").orEmpty()) } }
        // After sharing, afterOp bumps tick here directly, which reloads the record names for this
        // scope.
        SharePickerDialog(stringResource(Res.string.lib_teams_share_host), hosts, stringResource(Res.string.lib_teams_share_empty),
            onPick = { item -> sharingInto = null; run { tc.shareRecord(ref, "host", item.id); afterOp(tick) } },
            onDismiss = { sharingInto = null })
    }
}

/** The member grid: one row per member with its role, scope grants, last seen time and actions. */
@Composable
internal fun TeamMemberTable(
    team: TeamUi,
    unlocked: Boolean,
    self: String?,
    onRole: (TeamMember) -> Unit,
    onConfirmKey: (TeamMember) -> Unit,
    onRemove: (TeamMember) -> Unit,
    onGrant: (TeamScopeUi, TeamMember) -> Unit,
) {
    // The grid is a plain Column, so every member is composed at once inside the page's scroll.
    Column(Modifier.fillMaxWidth().padding(top = 14.dp)) {
        // The header row uses the same weights and widths as the rows below, which keeps the
        // columns aligned.
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), content = TeamMemberTableParts.headerRow)
        team.members.forEach { m ->
            // Managers act on roles below their own; nobody acts on their own row.
            val manageable = team.role.manages && team.role < m.role && m.accountId != self
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                // Weight 1.6 matches the member header cell.
                Column(Modifier.weight(1.6f)) {
                    Txt(untrustedLabel(m.accountId), fontSize = 12.5.sp, fontFamily = LocalFonts.current.mono)
                    if (m.status == TeamMemberStatus.INVITED) Txt(stringResource(Res.string.lib_teams_member_invited), color = Garrinor.colors.faint, fontSize = 11.sp)
                }
                Row(Modifier.width(ROLE_WIDTH), verticalAlignment = Alignment.CenterVertically) {
                    Txt(roleText(m.role), color = Garrinor.colors.dim, fontSize = 12.sp)
                    // The role editor appears only on manageable rows.
                    if (manageable) IconBtn("edit", { onRole(m) }, size = 24, glyphSize = 14.sp, tooltip = stringResource(Res.string.lib_teams_change_role))
                }
                Row(Modifier.weight(1.2f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    team.scopes.forEach { s ->
                        ChipButton(untrustedLabel(s.name), Garrinor.colors.teal, { onGrant(s, m) }, enabled = team.role.manages && s.hasKey, filled = m.accountId in s.grants, size = 10.5.sp, verticalPadding = 3.dp)
                    }
                }
                // A member never seen shows an em dash.
                Txt(m.lastSeenAt?.let { SEEN_FORMAT.format(Instant.ofEpochMilli(it)) } ?: "—", Modifier.width(SEEN_WIDTH), Garrinor.colors.faint, 11.sp)
                Row(Modifier.width(ACTIONS_WIDTH)) {
                    // Key confirmation is offered on every other member regardless of role, but
                    // only while the vault is unlocked.
                    if (m.accountId != self && unlocked) IconBtn("verified_user", { onConfirmKey(m) }, size = 26, tooltip = stringResource(Res.string.lib_teams_peer_confirm))
                    // Removal needs the same rule as a role change.
                    if (manageable) IconBtn("person_remove", { onRemove(m) }, size = 26, tint = Garrinor.colors.sunset, tooltip = stringResource(Res.string.lib_teams_remove))
                }
            }
        }
    }
}

/** The team's scopes with their shared records, and a field to open a scope. */
@Composable
private fun ScopesSection(
    team: TeamUi,
    names: Map<String, Map<String, String>>,
    selectedScope: MutableState<String>,
    onCreate: (String) -> Unit,
    onDelete: (String) -> Unit,
    onShare: (String) -> Unit,
    onUnshare: (scopeId: String, recordId: String) -> Unit,
) {
    // Rendered directly into the caller's Column, so these rows flow in the page without a
    // container of their own.
    HeaderCell(stringResource(Res.string.lib_teams_scopes), Modifier.padding(top = 20.dp, bottom = 6.dp))
    team.scopes.forEach { s ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clicking selects the scope; clicking it again keeps it selected.
            ChipButton(untrustedLabel(s.name), Garrinor.colors.teal, { selectedScope.value = s.id }, filled = selectedScope.value == s.id)
            // The weighted empty Box pushes the share and delete buttons to the right edge.
            Box(Modifier.weight(1f))
            // Sharing needs the scope's key on this device, and viewers never see it.
            if (s.hasKey && team.role != TeamRole.VIEWER) GhostButton(stringResource(Res.string.lib_teams_share_host), { onShare(s.id) }, icon = "share")
            // Deletion is only offered to managers and only raises a confirmation through
            // onDelete.
            if (team.role.manages) IconBtn("delete", { onDelete(s.id) }, tint = Garrinor.colors.sunset, tooltip = stringResource(Res.string.lib_teams_delete_scope))
        }
        // A scope with no entry in names lists no records.
        names[s.id].orEmpty().forEach { (recordId, name) ->
            Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Txt(untrustedLabel(name), Modifier.weight(1f), Garrinor.colors.text, 12.5.sp)
                // Viewers may see shared records but not unshare them.
                if (team.role != TeamRole.VIEWER) IconBtn("link_off", { onUnshare(s.id, recordId) }, size = 24, tooltip = stringResource(Res.string.lib_teams_unshare))
            }
        }
    }
    // Only managers get the field for creating a scope.
    if (team.role.manages) {
        // Keyed on the team id, so switching teams drops an unsent draft.
        val name = remember(team.id) { mutableStateOf("") }
        val focus = remember { FocusRequester() }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Trims the draft, ignores it when blank, and clears it only after onCreate. For
            // example, "  ops " creates "ops", while "   " does nothing.
            val add = { name.value.trim().takeIf { it.isNotEmpty() }?.let { onCreate(it); name.value = "" } }
            TeamsTextField(name.value, { name.value = it }, stringResource(Res.string.lib_teams_scope_placeholder), { add() }, focus, Modifier.weight(1f))
            // The button and the field share the same add, so both paths trim and ignore a blank
            // name alike.
            GhostButton(stringResource(Res.string.lib_teams_scope_add), { add() }, icon = "add")
        }
    }
}
