/*
 * Compose dialogs for team management, all built on one centred card over a modal scrim, plus a
 * single-line text field shared by the forms. The caller owns the lookup result, the busy flag and
 * what happens after each callback. Each dialog keeps only its own typed text, role choice and
 * acknowledgement in remembered state. The invite dialog follows a two-step path: submitting calls
 * onLookup until a preview whose accountId matches the trimmed input arrives, then submitting
 * calls onSend, unless a pin notice is still unacknowledged. InviteMemberDialogForTeam resolves
 * the team first, supplies the roles that team's role may assign and closes itself if the team
 * disappears.
 */
package app.garrinor.ui.teams

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.team.TeamRole
import app.garrinor.shared.team.pinNotice
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.CommandLine
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.ModalScrim
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.StatusAnnouncer
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.consumeClicks
import app.garrinor.ui.design.fieldName
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.lib_teams_create_subtitle
import app.garrinor.ui.generated.resources.lib_teams_create_title
import app.garrinor.ui.generated.resources.lib_teams_invite_account_placeholder
import app.garrinor.ui.generated.resources.lib_teams_invite_fingerprint
import app.garrinor.ui.generated.resources.lib_teams_invite_next
import app.garrinor.ui.generated.resources.lib_teams_invite_role
import app.garrinor.ui.generated.resources.lib_teams_invite_send
import app.garrinor.ui.generated.resources.lib_teams_invite_subtitle
import app.garrinor.ui.generated.resources.lib_teams_invite_title
import app.garrinor.ui.generated.resources.lib_teams_invite_verify
import app.garrinor.ui.generated.resources.lib_teams_name_placeholder
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.generated.resources.shell_create
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** Centred dialog card over a [ModalScrim]. */
@Composable
public fun TeamsDialogCard(
    onDismiss: () -> Unit,
    label: String? = null,
    content: @Composable () -> Unit,
) {
    // The card's label and onDismiss go straight to the scrim, so the scrim decides when dismissal
    // happens.
    ModalScrim(onDismiss = onDismiss, label = label) {
        // Modifier order matters here: the outer 20dp padding is a margin outside the clipped,
        // bordered card, and the inner 26dp padding insets the content. consumeClicks covers only
        // the card area, not that margin. widthIn with fillMaxWidth makes the card fill the
        // available width up to 420dp.
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .padding(20.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Garrinor.colors.surfaceDeep)
                .border(1.dp, Garrinor.colors.cyan14, RoundedCornerShape(12.dp))
                .consumeClicks()
                .padding(26.dp),
        ) {
            // Content is placed inside a Column, so the caller's children stack vertically without
            // their own container.
            content()
        }
    }
}

/**
 * Single-line themed field. The Done IME action calls onDone. The placeholder serves both as the
 * visible hint and as the fieldName label. The caller supplies the FocusRequester so the dialog
 * can focus the field when it opens.
 */
@Composable
public fun TeamsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onDone: () -> Unit,
    focus: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // Fonts come from the composition local, so the field's text uses the same UI family as the
    // rest of the design.
    val fonts = LocalFonts.current
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(focus)
            .fieldName(placeholder)
            .testTag("form.field"),
        textStyle = TextStyle(color = Garrinor.colors.text, fontSize = 13.sp, fontFamily = fonts.ui),
        singleLine = true,
        cursorBrush = SolidColor(Garrinor.colors.cyan),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        decorationBox = { inner ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(7.dp))
                    .background(Garrinor.colors.card)
                    .border(1.dp, Garrinor.colors.line, RoundedCornerShape(7.dp))
                    .padding(horizontal = 11.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // The hint is drawn only while the value is empty, and it shares a TopStart
                    // Box with the inner field so the cursor sits over it. Typing one character
                    // hides it.
                    if (value.isEmpty()) {
                        Txt(placeholder, color = Garrinor.colors.faint, fontSize = 13.sp)
                    }
                    inner()
                }
            }
        },
    )
}

/** Name a new team. */
@Composable
public fun CreateTeamDialog(onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    // The typed name survives recomposition but resets whenever the dialog leaves and re-enters
    // composition.
    val name = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, this runs once when the dialog appears, so the keyboard focus lands in the
    // name field immediately.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // The Done key and the Create button both use save, so both apply the same trim rule. "  Ops "
    // creates "Ops", and "   " does nothing. save does not dismiss; closing after creation is up
    // to the caller.
    fun save() {
        val trimmed = name.value.trim()
        if (trimmed.isNotEmpty()) onCreate(trimmed)
    }

    TeamsDialogCard(onDismiss = onDismiss, label = stringResource(Res.string.lib_teams_create_title)) {
        Txt(
            stringResource(Res.string.lib_teams_create_title),
            color = Garrinor.colors.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.2).sp,
        )
        Txt(
            stringResource(Res.string.lib_teams_create_subtitle),
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            color = Garrinor.colors.dim,
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
        )
        TeamsTextField(
            value = name.value,
            onValueChange = { name.value = it },
            placeholder = stringResource(Res.string.lib_teams_name_placeholder),
            onDone = ::save,
            focus = focus,
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CancelButton(
                stringResource(Res.string.shell_cancel),
                onDismiss,
                Modifier.testTag("form.cancel"),
            )
            // This enabled check repeats save's own check, so a whitespace-only name disables the
            // button as well as being ignored.
            PrimaryButton(
                stringResource(Res.string.shell_create),
                onClick = ::save,
                modifier = Modifier.testTag("form.save"),
                enabled = name.value.trim().isNotEmpty(),
            )
        }
    }
}

/**
 * Resolve [teamId] from [teams] on every composition, then render [InviteMemberDialog].
 *
 * When [teams] no longer contains the team, the dialog is closed from a
 * `LaunchedEffect` and nothing is rendered.
 */
@Composable
public fun InviteMemberDialogForTeam(
    teams: List<TeamUi>,
    teamId: String,
    preview: InvitePreview?,
    ownFingerprint: String?,
    busy: Boolean,
    onLookup: (String) -> Unit,
    onEdited: () -> Unit,
    onSend: (teamId: String, InvitePreview, TeamRole) -> Unit,
    onDismiss: () -> Unit,
) {
    // The team is looked up again on every composition, so a role change in the list updates
    // assignableRoles immediately.
    val team = teams.firstOrNull { it.id == teamId }
    if (team == null) {
        // Keying on teamId fires onDismiss once per missing id instead of on every recomposition.
        // The early return renders nothing meanwhile.
        LaunchedEffect(teamId) { onDismiss() }
        return
    }
    // Assignable roles come from the caller's own role in this team. onSend is wrapped so the
    // inner dialog never needs to know the team id.
    InviteMemberDialog(
        preview = preview,
        ownFingerprint = ownFingerprint,
        busy = busy,
        assignableRoles = team.role.assignableRoles(),
        onLookup = onLookup,
        onEdited = onEdited,
        onSend = { verified, role -> onSend(team.id, verified, role) },
        onDismiss = onDismiss,
    )
}

/**
 * Invite a member by account id. Submitting first looks the typed id up;
 * once a preview matches the typed id, submitting sends the invite with the
 * chosen role. While a pin notice is shown and not acknowledged, submitting
 * is blocked.
 */
@Composable
public fun InviteMemberDialog(
    preview: InvitePreview?,
    ownFingerprint: String?,
    busy: Boolean,
    assignableRoles: List<TeamRole>,
    onLookup: (accountId: String) -> Unit,
    onEdited: () -> Unit,
    onSend: (InvitePreview, TeamRole) -> Unit,
    onDismiss: () -> Unit,
) {
    val accountId = remember { mutableStateOf("") }
    // The default is the last assignable role, or VIEWER when the list is empty. Because the state
    // is remembered without a key, a later change to assignableRoles does not reset a role already
    // chosen.
    val role = remember { mutableStateOf(assignableRoles.lastOrNull() ?: TeamRole.VIEWER) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }

    // A preview only counts for the id it was looked up for; once the typed
    // id changes it is stale.
    val verified = preview?.takeIf { it.accountId == accountId.value.trim() }
    // Because the comparison uses the trimmed input, typing " ana " still matches a preview for
    // "ana", while typing "anab" clears verified and turns the button back into the lookup step.
    val readyToSend = verified != null
    // notice is null when there is no matching preview. It is otherwise whatever pinNoticeText
    // makes of the pin state and fingerprint, which may itself be null.
    val notice = verified?.let { pinNoticeText(pinNotice(it.pinned, it.fingerprint)) }
    // Per-verification ack, reset whenever the fingerprint or the notice changes.
    val noticeAcknowledged = remember(verified?.fingerprint, notice) { mutableStateOf(false) }
    // Sending is blocked only when a notice exists and has not been acknowledged. With no notice,
    // no acknowledgement is needed.
    val blockedByKeyChange = notice != null && !noticeAcknowledged.value

    // These guards match the button's enabled condition, so the Done key cannot bypass them. A
    // lookup happens first; a send happens only once verified is set in this composition.
    fun submit() {
        val typed = accountId.value.trim()
        if (typed.isEmpty() || busy || blockedByKeyChange) return
        if (verified != null) onSend(verified, role.value) else onLookup(typed)
    }

    TeamsDialogCard(onDismiss = onDismiss, label = stringResource(Res.string.lib_teams_invite_title)) {
        Txt(
            stringResource(Res.string.lib_teams_invite_title),
            color = Garrinor.colors.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.2).sp,
        )
        Txt(
            stringResource(Res.string.lib_teams_invite_subtitle),
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            color = Garrinor.colors.dim,
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
        )
        TeamsTextField(
            value = accountId.value,
            onValueChange = {
                accountId.value = it
                onEdited()
            },
            placeholder = stringResource(Res.string.lib_teams_invite_account_placeholder),
            onDone = ::submit,
            focus = focus,
        )
        // Announce the verified fingerprint and any pin notice.
        StatusAnnouncer(
            verified?.let {
                "${stringResource(Res.string.lib_teams_invite_fingerprint)} ${it.fingerprint}" +
                    (notice?.let { t -> " $t" } ?: "")
            } ?: "",
        )
        // The fingerprint ceremony appears only for a matching preview. The acknowledge control
        // toggles, so the user can take the acknowledgement back, which blocks sending again.
        // ownFingerprint may be null and is passed through as given.
        verified?.let {
            FingerprintCeremony(
                fingerprint = it.fingerprint,
                instruction = stringResource(Res.string.lib_teams_invite_verify),
                notice = notice,
                acknowledged = noticeAcknowledged.value,
                onAcknowledge = { noticeAcknowledged.value = !noticeAcknowledged.value },
                ownFingerprint = ownFingerprint,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        // With no assignable roles, the heading and chips are hidden, but the fallback VIEWER role
        // is still passed to onSend.
        if (assignableRoles.isNotEmpty()) {
            Txt(
                stringResource(Res.string.lib_teams_invite_role).uppercase(),
                modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
                color = Garrinor.colors.faint,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp,
            )
            RoleChips(roles = assignableRoles, selected = role.value, onSelect = { role.value = it })
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CancelButton(stringResource(Res.string.shell_cancel), onDismiss, Modifier.testTag("form.cancel"))
            // The label switches between the send and next strings according to readyToSend. The
            // enabled condition mirrors submit's guards.
            PrimaryButton(
                // Send once a preview matches the typed id, otherwise look it up first.
                if (readyToSend) stringResource(Res.string.lib_teams_invite_send)
                else stringResource(Res.string.lib_teams_invite_next),
                onClick = ::submit,
                modifier = Modifier.testTag("form.save"),
                enabled = accountId.value.trim().isNotEmpty() && !busy && !blockedByKeyChange,
            )
        }
    }
}

/** Pick one item to share into. */
@Composable
public fun SharePickerDialog(
    title: String,
    items: List<ShareItem>,
    emptyText: String,
    onPick: (ShareItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // The title doubles as the scrim's label.
    TeamsDialogCard(onDismiss = onDismiss, label = title) {
        Txt(
            title,
            modifier = Modifier.padding(bottom = 14.dp),
            color = Garrinor.colors.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.2).sp,
        )
        // An empty item list shows emptyText in place of the list, leaving only Cancel as an
        // action.
        if (items.isEmpty()) {
            Txt(emptyText, color = Garrinor.colors.dim, fontSize = 12.5.sp)
        } else {
            // A maximum height of 320dp plus verticalScroll lets a long list scroll inside the
            // card instead of growing it.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (item in items) {
                    // The whole row is the click target. onPick does not dismiss the dialog, so
                    // closing after a pick is left to the caller.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(7.dp))
                            .border(1.dp, Garrinor.colors.cyan08, RoundedCornerShape(7.dp))
                            .clickable { onPick(item) }
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The item label goes through untrustedLabel, and the result is remembered
                        // per item, so it is recomputed only when the item changes.
                        val itemLabel = remember(item) { untrustedLabel(item.label) }
                        Txt(
                            itemLabel,
                            modifier = Modifier.weight(1f),
                            color = Garrinor.colors.textBright,
                            fontSize = 12.5.sp,
                        )
                        // The detail text is shown through CommandLine at a smaller 11sp size,
                        // beside the weighted label.
                        CommandLine(item.detail, fontSize = 11.sp)
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Only Cancel is offered here; choosing an item happens by clicking its row.
            CancelButton(stringResource(Res.string.shell_cancel), onDismiss)
        }
    }
}
