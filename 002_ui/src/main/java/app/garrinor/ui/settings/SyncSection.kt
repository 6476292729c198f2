/*
 * Renders the sync part of the settings screen with Compose. SyncSection shows a static,
 * non-interactive presentation when no coordinator is provided through LocalSync, and otherwise
 * hands off to LiveSyncSection. LiveSyncSection collects the coordinator's status flow and uses it
 * to choose which account card, status card and online-only blocks (web access, linked devices) to
 * show. The "what syncs" toggles read and write the coordinator's syncSettings flow. LinkedDevices
 * fetches the device list in an effect keyed on a reload counter that a revoke bumps, and each
 * DeviceRow keeps its own confirm state for a two-step revoke.
 */
package app.garrinor.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

import app.garrinor.shared.sync.RemoteDevice
import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.app.LocalSync
import app.garrinor.ui.design.ChipButton
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.StatusAnnouncer
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.settings_cancel
import app.garrinor.ui.generated.resources.settings_confirm
import app.garrinor.ui.generated.resources.settings_device_sub_current
import app.garrinor.ui.generated.resources.settings_device_sub_other
import app.garrinor.ui.generated.resources.settings_devices_load_failed
import app.garrinor.ui.generated.resources.settings_disconnect
import app.garrinor.ui.generated.resources.settings_hosts_groups
import app.garrinor.ui.generated.resources.settings_link_device
import app.garrinor.ui.generated.resources.settings_linked_devices
import app.garrinor.ui.generated.resources.settings_loading_devices
import app.garrinor.ui.generated.resources.settings_only_this_device
import app.garrinor.ui.generated.resources.settings_reconnect
import app.garrinor.ui.generated.resources.settings_revoke
import app.garrinor.ui.generated.resources.settings_set_up_sync
import app.garrinor.ui.generated.resources.settings_snippets
import app.garrinor.ui.generated.resources.settings_sync_connected
import app.garrinor.ui.generated.resources.settings_sync_error
import app.garrinor.ui.generated.resources.settings_sync_now
import app.garrinor.ui.generated.resources.settings_sync_pushed_pulled
import app.garrinor.ui.generated.resources.settings_sync_syncing
import app.garrinor.ui.generated.resources.settings_sync_syncing_desc
import app.garrinor.ui.generated.resources.settings_this_device
import app.garrinor.ui.generated.resources.settings_what_syncs
import app.garrinor.ui.generated.resources.sync_device_unnamed
import app.garrinor.ui.generated.resources.web_access_label
import app.garrinor.ui.sync.AccountCardModel
import app.garrinor.ui.sync.AccountIdentityBlock
import app.garrinor.ui.sync.SyncCoordinator
import app.garrinor.ui.sync.SyncStatus
import app.garrinor.ui.sync.WebAccessCard
import app.garrinor.ui.sync.accountCardModelLocalized
import app.garrinor.ui.sync.deviceLabel
import app.garrinor.ui.sync.syncAnnouncement
import app.garrinor.ui.sync.syncFailureText
import app.garrinor.ui.theme.Garrinor

/**
 * Sync section of the settings: the account card, which data syncs, and, while
 * online, web access and linked devices.
 */
@Composable
public fun SyncSection(state: DesktopDesignState) {
    val sync = LocalSync.current
    // Without a sync coordinator (`LocalSync` is null) render a static offline
    // presentation.
    if (sync == null) {
        // The model is built from no status and no server URL, and the card gets a null
        // coordinator, so AccountCard's disconnect branch (connected && sync != null) cannot be
        // taken here.
        AccountCard(accountCardModelLocalized(null, null), null, state)
        WhatSyncsHeader()
        // These rows are fixed as on, with an empty onToggle, so clicking them changes nothing in
        // the static presentation.
        SettingToggleRow(stringResource(Res.string.settings_hosts_groups), "", true, {})
        SettingToggleRow(stringResource(Res.string.settings_snippets), "", true, {})
        HLine()
    } else {
        LiveSyncSection(sync, state)
    }
}

/** The presentation backed by a sync coordinator. */
@Composable
private fun LiveSyncSection(sync: SyncCoordinator, state: DesktopDesignState) {
    // collectAsState recomposes this function on each status emission, so every branch below
    // follows the coordinator's current state.
    val status by sync.status.collectAsState()
    // The announcement text is derived from the current status and recomputed on each
    // recomposition.
    StatusAnnouncer(syncAnnouncement(status))

    // Binding the status to the local s is needed for the smart casts to Failed and Online below,
    // because a delegated property cannot be smart-cast.
    when (val s = status) {
        // While busy, only the status card is shown; the empty action lambda leaves the card
        // without a button.
        SyncStatus.Busy -> {
            SyncStatusCard(
                icon = "sync",
                iconColor = Garrinor.colors.cyanBright,
                title = stringResource(Res.string.settings_sync_syncing),
                subtitle = stringResource(Res.string.settings_sync_syncing_desc),
                action = {},
            )
        }
        is SyncStatus.Failed -> {
            // On failure the account card is replaced by an error card whose reconnect button
            // opens sync setup through the design state.
            SyncStatusCard(
                icon = "cloud_off",
                iconColor = Garrinor.colors.sunset,
                title = stringResource(Res.string.settings_sync_error),
                subtitle = syncFailureText(s),
                action = {
                    GhostButton(
                        label = stringResource(Res.string.settings_reconnect),
                        onClick = state::openSyncSetup,
                        icon = "cloud_sync",
                    )
                },
            )
        }
        else -> {
            // Identity card for the current account state.
            val model = accountCardModelLocalized(s, sync.savedConfig?.serverUrl)
            // Passing the live coordinator enables the card's disconnect button once the model
            // reports connected. The server URL is null when there is no savedConfig.
            AccountCard(model, sync, state)

            // "Connected" status card with the pushed/pulled counts and a "Sync now" action.
            if (s is SyncStatus.Online) {
                // lastPushed and lastPulled fill the positional arguments of the pushed/pulled
                // string resource.
                SyncStatusCard(
                    icon = "cloud_done",
                    iconColor = Garrinor.colors.moss,
                    title = stringResource(Res.string.settings_sync_connected),
                    subtitle = stringResource(Res.string.settings_sync_pushed_pulled, s.lastPushed, s.lastPulled),
                    modifier = Modifier.padding(top = 12.dp),
                    action = {
                        GhostButton(
                            label = stringResource(Res.string.settings_sync_now),
                            onClick = { sync.syncNow() },
                        )
                    },
                )
            }

            // The account identity, shown while online.
            if (s is SyncStatus.Online) {
                AccountIdentityBlock(
                    accountId = s.accountId,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }
    }

    // What syncs: per-category toggles backed by the coordinator's sync settings.
    WhatSyncsHeader()
    // The toggles appear in every live branch, including Busy and Failed, unlike the blocks below.
    WhatSyncsToggles(sync)

    // Web access and linked devices are shown only while online.
    if (status is SyncStatus.Online) {
        // This check reads the delegated status, not s, because s is scoped to the when; within
        // one recomposition both hold the same value.
        SectionLabel(stringResource(Res.string.web_access_label), padTop = 18.dp, padBottom = 10.dp)
        WebAccessCard(sync)
        // The "link device" action opens pairing through the design state.
        LinkedDevices(sync, onLink = state::openPairing)
    }
}

/** "WHAT SYNCS" toggles. Loads the persisted settings once. */
@Composable
private fun WhatSyncsToggles(sync: SyncCoordinator) {
    // ss is used only to display the current values; the click handlers read the flow directly.
    val ss by sync.syncSettings.collectAsState()
    // Keyed on Unit, this refresh runs once each time the toggles enter composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { sync.refreshSyncSettings() }
    // Each onToggle reads syncSettings.value at click time and flips a single field with copy. For
    // example, {syncHosts=true, syncSnippets=true} becomes {false, true}. This uses the latest
    // value even if this composition's ss is stale.
    SettingToggleRow(
        label = stringResource(Res.string.settings_hosts_groups),
        sub = "",
        enabled = ss.syncHosts,
        onToggle = {
            val current = sync.syncSettings.value
            sync.setSyncSettings(current.copy(syncHosts = !current.syncHosts))
        },
    )
    SettingToggleRow(
        label = stringResource(Res.string.settings_snippets),
        sub = "",
        enabled = ss.syncSnippets,
        onToggle = {
            val current = sync.syncSettings.value
            sync.setSyncSettings(current.copy(syncSnippets = !current.syncSnippets))
        },
    )
    // The divider closes the toggle block, matching the static presentation's layout.
    HLine()
}

@Composable
private fun WhatSyncsHeader() {
    // The top padding separates the header's divider from the cards above it.
    HLine(modifier = Modifier.padding(top = 16.dp))
    SectionLabel(stringResource(Res.string.settings_what_syncs), padTop = 18.dp, padBottom = 6.dp)
}

@Composable
private fun AccountCard(model: AccountCardModel, sync: SyncCoordinator?, state: DesktopDesignState) {
    // Shares its bordered, rounded 14dp-padded row styling with SyncStatusCard, so the two cards
    // line up when stacked.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .border(1.dp, Garrinor.colors.cyan08, RoundedCornerShape(9.dp))
                .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40dp circular avatar that shows the model's initials.
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(Garrinor.colors.cyan),
            contentAlignment = Alignment.Center,
        ) {
            Txt(model.initials, color = Garrinor.colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // weight(1f) makes the text column take the remaining width, which pushes the action
        // button to the row's end.
        Column(Modifier.weight(1f)) {
            Txt(model.title, color = Garrinor.colors.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Txt(model.subtitle, color = Garrinor.colors.faint, fontSize = 11.5.sp)
        }
        // Account action: disconnect when connected, otherwise reconnect or set up.
        if (model.connected && sync != null) {
            // When connected and a coordinator exists, a sunset-coloured disconnect button is
            // shown, with its border at 40% alpha.
            GhostButton(stringResource(Res.string.settings_disconnect), onClick = { sync.disconnect() }, color = Garrinor.colors.sunset, borderColor = Garrinor.colors.sunset.copy(alpha = 0.4f))
        } else if (model.linked) {
            // A linked account offers reconnect rather than a fresh setup.
            PrimaryButton(
                label = stringResource(Res.string.settings_reconnect),
                onClick = state::openSyncSetup,
                icon = "cloud_sync",
            )
        } else {
            // Reached when the account is neither connected with a coordinator nor linked. This
            // includes a connected model with a null coordinator.
            PrimaryButton(
                label = stringResource(Res.string.settings_set_up_sync),
                onClick = state::openSyncSetup,
                icon = "cloud_sync",
            )
        }
    }
}

@Composable
private fun SyncStatusCard(
    icon: String,
    iconColor: Color,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    action: @Composable () -> Unit,
) {
    // The caller's modifier comes first in the chain, so padding it adds, such as the top 12dp,
    // sits outside the border.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .border(1.dp, Garrinor.colors.cyan08, RoundedCornerShape(9.dp))
                .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sym(icon, size = 20.sp, color = iconColor)
        Column(Modifier.weight(1f)) {
            Txt(title, color = Garrinor.colors.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Txt(subtitle, color = Garrinor.colors.faint, fontSize = 11.5.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // The action slot renders last, at the row's end; an empty lambda leaves no button.
        action()
    }
}

@Composable
private fun LinkedDevices(
    sync: SyncCoordinator,
    onLink: () -> Unit,
) {
    // The scope is tied to this composition, so a revoke coroutine still running is cancelled if
    // LinkedDevices leaves composition.
    val scope = rememberCoroutineScope()
    // devices and loading survive recomposition but reset when the section leaves composition, as
    // when status stops being Online.
    var devices by remember { mutableStateOf<List<RemoteDevice>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Re-fetch trigger, bumped after a revoke.
    var reload by remember { mutableStateOf(0) }

    // The effect restarts when sync or reload changes, and a restart cancels an in-flight fetch.
    // For example, reload going from 0 to 1 after a revoke relaunches the fetch.
    LaunchedEffect(sync, reload) {
        loading = true
        // Hide revoked devices; list the current device first.
        try {
            // sortedByDescending on a Boolean puts true first, so the current device leads. The
            // sort is stable, so the other devices keep the order listDevices returned.
            devices =
                sync.listDevices()
                    .filter { !it.revoked }
                    .sortedByDescending { it.current }
        } finally {
            // finally clears loading even if listDevices throws or the effect is cancelled. In
            // that case devices keeps its previous value, which is initially the empty list.
            loading = false
        }
    }

    SectionLabel(stringResource(Res.string.settings_linked_devices), padTop = 18.dp, padBottom = 10.dp)
    // Order matters here. loading is tested first so that the empty list during a fetch is not
    // shown as a failure, and an empty list afterwards, whether from an error or from no unrevoked
    // devices, shows the load-failed text.
    when {
        loading ->
            Txt(stringResource(Res.string.settings_loading_devices), color = Garrinor.colors.faint, fontSize = 11.5.sp, modifier = Modifier.padding(vertical = 4.dp))
        devices.isEmpty() ->
            Txt(stringResource(Res.string.settings_devices_load_failed), color = Garrinor.colors.amber, fontSize = 11.5.sp, modifier = Modifier.padding(vertical = 4.dp))
        // A sole current device gets a quiet line instead of a row.
        devices.size == 1 && devices.first().current ->
            Txt(stringResource(Res.string.settings_only_this_device), color = Garrinor.colors.faint, fontSize = 11.5.sp, modifier = Modifier.padding(vertical = 4.dp))
        else ->
            devices.forEach { device ->
                DeviceRow(
                    icon = "devices",
                    name = deviceLabel(device, fallback = stringResource(Res.string.sync_device_unnamed)),
                    sub = if (device.current) {
                        // The current device and the other devices get different subtitles.
                        stringResource(Res.string.settings_device_sub_current)
                    } else {
                        stringResource(Res.string.settings_device_sub_other)
                    },
                    // Only other, unrevoked devices can be revoked.
                    onRevoke = if (!device.current && !device.revoked) {
                        { scope.launch { sync.revokeDevice(device.id); reload++ } }
                    } else {
                        // The current device gets a null onRevoke, so its row shows no revoke
                        // chip. For other devices the launched coroutine bumps reload only after
                        // revokeDevice returns, which makes the effect refetch the list.
                        null
                    },
                    thisDevice = device.current,
                )
        }
    }
    // The "link device" button is shown under every branch, including while loading and after a
    // failed load.
    Box(Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) {
        GhostButton(label = stringResource(Res.string.settings_link_device), onClick = onLink, icon = "qr_code")
    }
}

@Composable
private fun DeviceRow(
    icon: String,
    name: String,
    sub: String,
    onRevoke: (() -> Unit)? = null,
    thisDevice: Boolean = false,
) {
    // Click-then-confirm revoke: the first click swaps the chip for a
    // confirm/cancel pair, so a destructive action never fires on a stray tap.
    var confirming by remember { mutableStateOf(false) }
    // A single device line: icon, name with an optional "this device" tag, subtitle, and the
    // revoke controls at the end.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sym(icon, size = 18.sp, color = Garrinor.colors.dim)
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Txt(name, color = Garrinor.colors.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // The tag is shown only for the current device, next to its name.
                if (thisDevice) Txt(stringResource(Res.string.settings_this_device), color = Garrinor.colors.moss, fontSize = 10.sp)
            }
            Txt(sub, color = Garrinor.colors.faint, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // With a null onRevoke, no chip or confirm pair is rendered at all.
        if (onRevoke != null) {
            if (confirming) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // confirming is reset before onRevoke runs, so the row returns to the single
                    // revoke chip while the refetch is pending.
                    ChipButton(stringResource(Res.string.settings_confirm), Garrinor.colors.sunset, {
                        confirming = false
                        onRevoke()
                    })
                    // Cancel only resets the local flag and never calls onRevoke.
                    ChipButton(stringResource(Res.string.settings_cancel), Garrinor.colors.dim, { confirming = false })
                }
            } else {
                // The first click only switches to the confirm/cancel pair.
                ChipButton(stringResource(Res.string.settings_revoke), Garrinor.colors.dim, { confirming = true })
            }
        }
    }
}
