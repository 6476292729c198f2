package app.garrinor.ui.host

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.ssh.SshTarget
import app.garrinor.shared.ssh.hasAiPolicy
import app.garrinor.shared.ssh.isRdp
import app.garrinor.shared.ssh.isVnc
import app.garrinor.shared.ssh.usesSshAuth
import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.app.LocalAi
import app.garrinor.ui.app.LocalFeatures
import app.garrinor.ui.connection.ConnectionTestProblem
import app.garrinor.ui.connection.ConnectionTestStatus
import app.garrinor.ui.connection.ContainerBrowseProblem
import app.garrinor.ui.connection.JumpChainResolution
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.ModalScrim
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.consumeClicks
import app.garrinor.ui.design.modalBody
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_cancel
import app.garrinor.ui.generated.resources.conn_field_ai_policy
import app.garrinor.ui.generated.resources.conn_field_audio
import app.garrinor.ui.generated.resources.conn_field_authentication
import app.garrinor.ui.generated.resources.conn_field_baud
import app.garrinor.ui.generated.resources.conn_field_clipboard
import app.garrinor.ui.generated.resources.conn_field_device
import app.garrinor.ui.generated.resources.conn_field_display
import app.garrinor.ui.generated.resources.conn_field_domain
import app.garrinor.ui.generated.resources.conn_field_host_address
import app.garrinor.ui.generated.resources.conn_field_image_quality
import app.garrinor.ui.generated.resources.conn_field_jump_host
import app.garrinor.ui.generated.resources.conn_field_keep_alive
import app.garrinor.ui.generated.resources.conn_field_name
import app.garrinor.ui.generated.resources.conn_field_notes
import app.garrinor.ui.generated.resources.conn_field_port
import app.garrinor.ui.generated.resources.conn_field_protocol
import app.garrinor.ui.generated.resources.conn_field_tags
import app.garrinor.ui.generated.resources.conn_field_username
import app.garrinor.ui.generated.resources.conn_footer_encrypted
import app.garrinor.ui.generated.resources.conn_save
import app.garrinor.ui.generated.resources.conn_save_changes
import app.garrinor.ui.generated.resources.conn_subtitle_edit
import app.garrinor.ui.generated.resources.conn_subtitle_new
import app.garrinor.ui.generated.resources.conn_subtitle_new_desktop
import app.garrinor.ui.generated.resources.conn_telnet_plaintext_warning
import app.garrinor.ui.generated.resources.conn_test
import app.garrinor.ui.generated.resources.conn_title_edit
import app.garrinor.ui.generated.resources.conn_title_edit_desktop
import app.garrinor.ui.generated.resources.conn_title_new
import app.garrinor.ui.generated.resources.conn_title_new_desktop
import app.garrinor.ui.generated.resources.conn_vnc_plaintext_warning
import app.garrinor.ui.generated.resources.shell_tip_close
import app.garrinor.ui.generated.resources.shtail_group_label
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * Modal for creating, editing or duplicating a host. When editHost is set, it wins over
 * duplicateOf.
 */
@Composable
fun NewConnectionModal(state: DesktopDesignState, editHost: Host? = null, duplicateOf: Host? = null) {
    val cardShape = RoundedCornerShape(12.dp)
    val hosts = LocalHosts.current
    val identities = LocalIdentityCreator.current
    val credentials = LocalCredentialManager.current
    // Starts as null so the list stays empty until the store emits. With no host manager it is
    // always empty.
    val hostsState = hosts?.store?.hosts?.collectAsState(null as List<Host>?)
    val allHosts = hostsState?.value ?: emptyList<Host>()
    // Keyed on the host count, not on host contents, so it runs again only when hosts are added or
    // removed. Only hosts with a jump host or with multiplexing off need their jump materials
    // migrated.
    LaunchedEffect(allHosts.size, hosts) {
        val hm = hosts ?: return@LaunchedEffect
        allHosts.forEach { host ->
            if (host.effectiveJumpHostId != null || !host.network.multiplex) {
                hm.ensureJumpMaterialsMigrated(host.id)
            }
        }
    }
    val submitting = remember { mutableStateOf(false) }
    val duplicateSeed = duplicateOf
    // Keyed on allHosts as well, so the form state is rebuilt from its seed whenever the host list
    // changes.
    val form = remember(editHost, duplicateSeed, allHosts) {
        if (editHost != null) NewConnectionFormState.forEdit(editHost, allHosts, identities)
        else NewConnectionFormState.forCreate(
            section = state.hostSection,
            allHosts = allHosts,
            duplicateOf = duplicateSeed,
            identities = identities,
        )
    }
    val section = state.hostSection
    val tagDraft = remember { mutableStateOf("") }
    val showsTest = section == HostSection.Connections
    // The edited host's id is passed so the chain can be resolved relative to that host.
    val testJumpResolution = remember(allHosts, editHost, form.effectiveJumpDraft, form.jumpHostId) {
        resolveJumpChain(allHosts, form.effectiveJumpDraft, editHost?.id)
    }
    // Every field that changes the connection is a key, so editing any of them gives a new
    // controller key. The key is null outside the Connections section or when the jump chain is
    // unavailable, and a null key leaves tester null.
    val controllerTargetKey = remember(
        form.connectionType, form.address, form.username, form.port, form.authKind,
        form.keyId, form.password, form.jumpHostId, form.effectiveJumpDraft, testJumpResolution
    ) {
        if (section != HostSection.Connections) null
        else when (val r = testJumpResolution) {
            is JumpChainResolution.Resolved -> ConnectionControllerTargetKey(
                connectionType = form.connectionType,
                address = form.address, username = form.username, port = form.portOrNull,
                authKind = form.authKind, keyId = form.keyId, password = form.password,
                jump = r.jump,
            )
            is JumpChainResolution.Unavailable -> null
        }
    }
    val tester = connectionControllerFor(
        key = controllerTargetKey, ssh = LocalSshClient.current,
        identities = LocalIdentityStore.current,
        vnc = LocalVncClient.current, rdp = LocalRdpClient.current, serial = LocalSerialClient.current,
    )
    val containerScope = rememberCoroutineScope()
    // Keyed on the tester's target, so a new target also gives a new container browser. The key is
    // null whenever tester is null.
    val containerBrowser = containerBrowseControllerFor(
        key = tester?.target,
        containers = LocalSshContainerClient.current,
        scope = containerScope,
    )
    // Testing needs the Connections section, a savable form and a tester. A null tester therefore
    // always disables the test styling.
    val canTest = showsTest && form.canSave && tester != null
    ModalScrim(onDismiss = { closeSheet(state) }) {
        Column(
            Modifier
                .widthIn(max = 560.dp).fillMaxWidth().padding(20.dp).heightIn(max = 720.dp)
                .clip(cardShape).background(Garrinor.colors.surfaceDeep).border(1.dp, Garrinor.colors.cyan14, cardShape)
                .consumeClicks(),
        ) {
            val remote = section == HostSection.RemoteDesktops
            Box(Modifier.fillMaxWidth().padding(start = 26.dp, top = 22.dp, end = 26.dp, bottom = 14.dp)) {
                Column {
                    // Edit titles win over new titles, and the remote desktop section has its own
                    // wording for each.
                    Txt(
                        when {
                            editHost != null && remote -> stringResource(Res.string.conn_title_edit_desktop)
                            editHost != null -> stringResource(Res.string.conn_title_edit)
                            remote -> stringResource(Res.string.conn_title_new_desktop)
                            else -> stringResource(Res.string.conn_title_new)
                        },
                        color = Garrinor.colors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp,
                    )
                    Txt(
                        when {
                            editHost != null -> stringResource(Res.string.conn_subtitle_edit)
                            remote -> stringResource(Res.string.conn_subtitle_new_desktop)
                            else -> stringResource(Res.string.conn_subtitle_new)
                        },
                        Modifier.padding(top = 6.dp),
                        color = Garrinor.colors.dim, fontSize = 12.5.sp, lineHeight = 18.sp,
                    )
                }
                IconBtn(icon = "close", onClick = { closeSheet(state) }, modifier = Modifier.align(Alignment.TopEnd), tooltip = stringResource(Res.string.shell_tip_close))
            }

            Column(modalBody().padding(start = 26.dp, top = 6.dp, end = 26.dp, bottom = 22.dp)) {
                Field(stringResource(Res.string.conn_field_name)) { TextInput(form.name, { form.name = it }, placeholder = if (remote) "e.g. lab-desktop" else "e.g. prod-web-01") }
                Spacer14()
                // When the section offers only one protocol, the dropdown is hidden and the form
                // keeps its current type.
                val protocols = remember(section) { connectionTypesIn(section) }
                if (protocols.size > 1) Field(stringResource(Res.string.conn_field_protocol)) { FormDropdown(protocols, form.connectionType, { it.title }, { form.connectionType = it }) }
                if (form.connectionType == ConnectionType.TELNET) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Sym("warning", size = 14.sp, color = Garrinor.colors.sunset)
                        Txt(
                            stringResource(Res.string.conn_telnet_plaintext_warning),
                            color = Garrinor.colors.sunset, fontSize = 11.5.sp, lineHeight = 15.sp,
                        )
                    }
                }
                if (form.connectionType == ConnectionType.VNC) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Sym("warning", size = 14.sp, color = Garrinor.colors.sunset)
                        Txt(
                            stringResource(Res.string.conn_vnc_plaintext_warning),
                            color = Garrinor.colors.sunset, fontSize = 11.5.sp, lineHeight = 15.sp,
                        )
                    }
                }
                Spacer14()
                val serial = form.connectionType == ConnectionType.SERIAL
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // For serial connections the address field holds the device path and the port
                    // field holds the baud rate.
                    Field(if (serial) stringResource(Res.string.conn_field_device) else stringResource(Res.string.conn_field_host_address), Modifier.weight(1f)) { TextInput(form.address, { form.address = it }, placeholder = if (serial) "/dev/ttyUSB0  or  COM3" else "10.0.0.24  or  host.example.com") }
                    Field(if (serial) stringResource(Res.string.conn_field_baud) else stringResource(Res.string.conn_field_port), Modifier.width(110.dp)) { TextInput(form.port, { form.port = it }, placeholder = if (serial) "115200" else "22", mono = true, type = KeyboardType.Number) }
                }
                // Username and the SSH auth method are shown only for types that authenticate over
                // SSH.
                if (form.connectionType.usesSshAuth) {
                    Spacer14()
                    Field(stringResource(Res.string.conn_field_username)) { TextInput(form.username, { form.username = it }, placeholder = "root") }
                    Spacer14()
                    Field(stringResource(Res.string.conn_field_authentication)) { FormDropdown(AuthMethodKind.entries.toList(), form.authKind, { it.title }, { form.setAuthKind(it) }) }
                }
                if (form.connectionType.isVnc()) {
                    Spacer14()
                    Field(stringResource(Res.string.conn_field_authentication)) { FormDropdown(VncAuthKind.entries.toList(), form.vncAuthKind, { it.title }, { form.vncAuthKind = it }) }
                }
                if (form.connectionType.isRdp()) {
                    Spacer14()
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // RDP writes to the same username field that the SSH types use.
                        Field(stringResource(Res.string.conn_field_username), Modifier.weight(1f)) { TextInput(form.username, { form.username = it }, placeholder = "administrator") }
                        Field(stringResource(Res.string.conn_field_domain), Modifier.weight(1f)) { TextInput(form.rdpDomain, { form.rdpDomain = it }, placeholder = "CORP (optional)") }
                    }
                    Spacer14()
                    Field(stringResource(Res.string.conn_field_authentication)) { FormDropdown(RdpAuthKind.entries.toList(), form.rdpAuthKind, { it.title }, { form.rdpAuthKind = it }) }
                    Spacer14()
                    Field(stringResource(Res.string.conn_field_audio)) { FormDropdown(RdpAudioMode.entries.toList(), form.rdpAudioMode, { it.title }, { form.rdpAudioMode = it }) }
                    Field(stringResource(Res.string.conn_field_clipboard)) { FormDropdown(RdpClipboardMode.entries.toList(), form.rdpClipboardMode, { it.title }, { form.rdpClipboardMode = it }) }
                    Spacer14()
                    Field(stringResource(Res.string.conn_field_image_quality)) { FormDropdown(RdpImageQuality.entries.toList(), form.rdpImageQuality, { it.title }, { form.rdpImageQuality = it }) }
                    Spacer14()
                    Field(stringResource(Res.string.conn_field_display)) { FormDropdown(RdpDisplayMode.entries.toList(), form.rdpDisplayMode, { it.title }, { form.rdpDisplayMode = it }) }
                }
                if (form.connectionType == ConnectionType.CONTAINER) {
                    // Browsing needs a complete SSH target; an unavailable jump chain fails the browse.
                    val onBrowse = remember(form, credentials, testJumpResolution, containerBrowser) {
                        {
                            // The check order sets which problem is reported. An incomplete form
                            // is reported before an unavailable jump chain.
                            val auth = formSshAuth(form, credentials)
                            val jump = (testJumpResolution as? JumpChainResolution.Resolved)?.jump
                            when {
                                auth == null || form.address.isBlank() || form.username.isBlank() || form.portOrNull == null ->
                                    containerBrowser?.fail(ContainerBrowseProblem.IncompleteForm)
                                testJumpResolution is JumpChainResolution.Unavailable ->
                                    containerBrowser?.fail(ContainerBrowseProblem.ConnectionFailed)
                                else -> containerBrowser?.load(
                                    SshTarget(
                                        form.address.trim(),
                                        form.portOrNull ?: 22,
                                        form.username.trim(),
                                        jump = jump,
                                    ),
                                    auth,
                                    form.containerSpec(),
                                )
                            }
                        }
                    }
                    ContainerSection(form, containerBrowser, onBrowse)
                }
                Spacer14()
                // Each group is labelled by its defined group, or by its resolved group when none
                // is defined.
                Field(stringResource(Res.string.shtail_group_label)) { FormDropdown(allHosts, form.groupSuggestion, { it.definedGroup ?: it.resolvedGroup }, { form.groupSuggestion = it }) }
                if (form.connectionType.usesSshAuth) {
                    Spacer14()
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        Field(stringResource(Res.string.conn_field_jump_host), Modifier.weight(1f)) {
                            // selfId is null when creating, so no host is filtered out then.
                            val selfId = editHost?.id
                            // The host being edited is not offered as its own jump host.
                            FormDropdown(
                                allHosts.filterNot { it.id == selfId },
                                form.jumpHostSuggestion,
                                { it.resolvedLabel },
                                { form.jumpHostSuggestion = it },
                            )
                        }
                        // Keep-alive is offered only for plain SSH, not for the other SSH-auth
                        // types.
                        if (form.connectionType == ConnectionType.SSH) {
                            Field(stringResource(Res.string.conn_field_keep_alive), Modifier.weight(1f)) {
                                TextInput(form.keepAliveSeconds, { form.keepAliveSeconds = it }, placeholder = "e.g. 30 (seconds, optional)", mono = true, type = KeyboardType.Number)
                            }
                        }
                    }
                }
                Spacer14()
                // Adding a tag also clears the draft.
                Field(stringResource(Res.string.conn_field_tags)) { TagsField(form.tags, tagDraft.value, form.tagVocabulary(allHosts), { tagDraft.value = it }, { form.tags = form.tags + it; tagDraft.value = "" }, { form.tags = form.tags - it }) }
                Spacer14()
                Field(stringResource(Res.string.conn_field_notes)) { TextInput(form.notes, { form.notes = it }, placeholder = "stays on this device, never synced", singleLine = false, modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp)) }
                // The AI policy field appears only for types that have a policy, and only when the
                // AI feature flag is on or an AI provider is present.
                if (form.connectionType.hasAiPolicy && (LocalFeatures.current.ai || LocalAi.current != null)) {
                    Spacer14()
                    Field(stringResource(Res.string.conn_field_ai_policy)) { FormDropdown(AiPolicyChoice.entries.toList(), form.aiPolicyChoice, { it.title }, { form.aiPolicyChoice = it }) }
                }
            }

            HLine()
            Row(Modifier.fillMaxWidth().background(Garrinor.colors.shade15).padding(horizontal = 26.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // With no tester, the footer shows the idle encrypted notice.
                    val status = tester?.status ?: ConnectionTestStatus.Idle
                    if (status == ConnectionTestStatus.Idle) {
                        Sym("shield_lock", size = 14.sp, color = Garrinor.colors.moss)
                        Txt(stringResource(Res.string.conn_footer_encrypted), color = Garrinor.colors.faint, fontSize = 11.sp)
                    } else {
                        TestStatusLabel(status)
                    }
                }
                CancelButton(stringResource(Res.string.conn_cancel), onClick = { closeSheet(state) }, Modifier.testTag("form.cancel"))
                if (showsTest) {
                    GhostButton(
                        label = stringResource(Res.string.conn_test),
                        onClick = {
                            val auth = formSshAuth(form, credentials)
                            when {
                                // This branch comes first because canTest is false whenever tester
                                // is null. The cast in the final branch holds because Resolved and
                                // Unavailable are the only cases this code handles.
                                !canTest || auth == null -> tester?.fail(ConnectionTestProblem.IncompleteForm)
                                testJumpResolution is JumpChainResolution.Unavailable ->
                                    tester?.fail(ConnectionTestProblem.Jump(testJumpResolution.problem))
                                else -> tester?.test(
                                    SshTarget(
                                        form.address.trim(),
                                        form.portOrNull ?: 22,
                                        form.username.trim(),
                                        jump = (testJumpResolution as JumpChainResolution.Resolved).jump,
                                    ),
                                    auth,
                                )
                            }
                        },
                        color = if (canTest) Garrinor.colors.text else Garrinor.colors.faint,
                        borderColor = if (canTest) Garrinor.colors.lineStrong else Garrinor.colors.line,
                    )
                }
                // The button stays enabled with no host manager, and pressing it then just closes
                // the sheet without saving.
                PrimaryButton(if (editHost != null) stringResource(Res.string.conn_save_changes) else stringResource(Res.string.conn_save), onClick = {
                    if (hosts == null) {
                        submitting.value = false
                        closeSheet(state)
                    } else if (!submitting.value) {
                        submitting.value = true
                        // A tag still being typed is kept with the saved host.
                        val pendingTag = tagDraft.value.trim()
                        // A blank or whitespace-only draft is dropped rather than saved as a tag.
                        if (pendingTag.isNotEmpty()) {
                            form.tags = form.tags + pendingTag
                            tagDraft.value = ""
                        }
                        // The pending tag has to be merged into form.tags before toHost builds the
                        // host, or it would be missing from the save.
                        hosts.save(form.toHost(editHost, credentials))
                        // The flag is reset after save returns, before the sheet closes.
                        submitting.value = false
                        closeSheet(state)
                    }
                }, Modifier.testTag("form.save"), enabled = hosts == null || form.canSave)
            }
        }
    }
}
