/*
 * Shows one remote desktop tab: a toolbar, then either the live desktop surface or a centred
 * status message, chosen from the controller's status on every recomposition. The composables read
 * status, screen, quality and the resize flag from the controller and send every action to it,
 * except view-only and statistics, which are flipped on the screen state itself. The only state
 * kept here is the clipboard flyout's open flag. RemoteToolbar emits two siblings, the toolbar row
 * and the optional clipboard panel, and both land in the caller's Column above the desktop area.
 */
package app.garrinor.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.rdp.RdpImageQuality
import app.garrinor.ui.design.ChipButton
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.rd_clipboard
import app.garrinor.ui.generated.resources.rd_closed
import app.garrinor.ui.generated.resources.rd_connecting
import app.garrinor.ui.generated.resources.rd_failed
import app.garrinor.ui.generated.resources.rd_failed_auth
import app.garrinor.ui.generated.resources.rd_failed_unreachable
import app.garrinor.ui.generated.resources.rd_quality
import app.garrinor.ui.generated.resources.rd_reconnect
import app.garrinor.ui.generated.resources.rd_resize_to_window
import app.garrinor.ui.generated.resources.rd_stats
import app.garrinor.ui.generated.resources.rd_view_only
import app.garrinor.ui.generated.resources.vnc_quality_high
import app.garrinor.ui.generated.resources.vnc_quality_low
import app.garrinor.ui.generated.resources.vnc_quality_medium
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.vnc.VncSurface
import org.jetbrains.compose.resources.stringResource

/**
 * A remote desktop tab, VNC or RDP: the toolbar (quality, resize to window, view only,
 * clipboard, statistics) over the desktop surface, or where the connection stands while there is
 * no desktop to show.
 */
@Composable
fun RemoteDesktopView(controller: RemoteDesktopController, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxSize().background(Color.Black)) {
        RemoteToolbar(controller)
        // Weight 1 gives the desktop or status pane all the height that the toolbar and any open
        // clipboard panel leave over.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Binding status to a local lets the Connected branch smart-cast it and read its
            // screen, which a second read of the controller property would not allow.
            when (val status = controller.status) {
                is RemoteDesktopStatus.Connected -> VncSurface(status.screen)
                else -> RemoteStatusPane(controller, status)
            }
        }
    }
}

/** The status of a tab with no desktop: connecting, or why not, with a way to try again. */
@Composable
internal fun RemoteStatusPane(controller: RemoteDesktopController, status: RemoteDesktopStatus) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only a failure of kind Other shows the server's detail text, passed through
        // untrustedLabel, and a null detail becomes an empty string; any status other than Failed
        // or Ended reads as connecting.
        val text = when (status) {
            is RemoteDesktopStatus.Failed -> when (status.reason) {
                RemoteFailure.AuthRefused -> stringResource(Res.string.rd_failed_auth)
                RemoteFailure.Unreachable -> stringResource(Res.string.rd_failed_unreachable)
                RemoteFailure.Other -> stringResource(Res.string.rd_failed, untrustedLabel(status.detail.orEmpty()))
            }
            RemoteDesktopStatus.Ended -> stringResource(Res.string.rd_closed)
            else -> stringResource(Res.string.rd_connecting)
        }
        Txt(text, color = if (status is RemoteDesktopStatus.Failed) Garrinor.colors.sunset else Garrinor.colors.dim)
        // Reconnect is offered once the attempt has stopped, after a failure or an ended session,
        // and never while still connecting.
        if (status is RemoteDesktopStatus.Failed || status == RemoteDesktopStatus.Ended) {
            GhostButton(stringResource(Res.string.rd_reconnect), controller::reconnect, icon = "refresh")
        }
    }
}

/**
 * The tab's toolbar has the server name, the quality chips and the resize toggle, plus the
 * view-only, clipboard and statistics toggles only while the controller has a screen. It emits the
 * row and the clipboard panel as two siblings into the caller's layout.
 */
@Composable
internal fun RemoteToolbar(controller: RemoteDesktopController) {
    // Read once per composition; a null screen leaves the name blank and hides the toggles that
    // act on it.
    val screen = controller.screen
    // The clipboard flyout's open flag lives only here, so the controller never sees it and it
    // resets whenever the toolbar leaves composition.
    var clipboardOpen by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth().background(Garrinor.colors.surface).padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Txt(
                untrustedLabel(screen?.serverName.orEmpty()),
                Modifier.weight(1f),
                color = Garrinor.colors.textMid,
                fontSize = 12.sp,
                maxLines = 1,
            )
            Txt(stringResource(Res.string.rd_quality), color = Garrinor.colors.faint, fontSize = 11.sp)
            // One chip per quality in declaration order; the chip equal to the controller's
            // current quality is drawn filled.
            for (quality in RdpImageQuality.entries) {
                ChipButton(
                    qualityLabel(quality),
                    Garrinor.colors.cyan,
                    { controller.setQuality(quality) },
                    filled = controller.quality == quality,
                    verticalPadding = 3.dp,
                )
            }
            Spacer(Modifier.width(6.dp))
            // Cyan marks a toggle that is on and dim one that is off; the same rule colours every
            // toggle below.
            val resizeTint = if (controller.resizeToWindow) Garrinor.colors.cyan else Garrinor.colors.dim
            IconBtn(
                "aspect_ratio",
                { controller.setResizeToWindow(!controller.resizeToWindow) },
                tint = resizeTint,
                tooltip = stringResource(Res.string.rd_resize_to_window),
            )
            if (screen != null) {
                IconBtn(
                    "visibility",
                    { screen.viewOnly = !screen.viewOnly },
                    tint = if (screen.viewOnly) Garrinor.colors.cyan else Garrinor.colors.dim,
                    tooltip = stringResource(Res.string.rd_view_only),
                )
                IconBtn(
                    "content_paste",
                    { clipboardOpen = !clipboardOpen },
                    tint = if (clipboardOpen) Garrinor.colors.cyan else Garrinor.colors.dim,
                    tooltip = stringResource(Res.string.rd_clipboard),
                )
                IconBtn(
                    "speed",
                    { screen.showStats = !screen.showStats },
                    tint = if (screen.showStats) Garrinor.colors.cyan else Garrinor.colors.dim,
                    tooltip = stringResource(Res.string.rd_stats),
                )
            }
        }
    }
    // The flag alone is not enough: if the screen goes away while the panel is open, the panel
    // hides but the flag stays true, so it shows again when a screen returns. The panel sits in
    // the caller's Column, so it pushes the desktop down rather than covering it.
    if (clipboardOpen && screen != null) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
            val shape = RoundedCornerShape(7.dp)
            Box(
                Modifier
                    .padding(6.dp)
                    .width(300.dp)
                    .clip(shape)
                    .background(Garrinor.colors.panel)
                    .border(1.dp, Garrinor.colors.lineStrong, shape)
                    .padding(vertical = 4.dp),
            ) {
                ClipboardMenu(screen, rememberClipboardActions(screen))
            }
        }
    }
}

/**
 * Maps each image quality to its label; the when has no else, so a new quality will not compile
 * until it gets a string here.
 */
@Composable
internal fun qualityLabel(quality: RdpImageQuality): String = stringResource(
    when (quality) {
        RdpImageQuality.Low -> Res.string.vnc_quality_low
        RdpImageQuality.Medium -> Res.string.vnc_quality_medium
        RdpImageQuality.High -> Res.string.vnc_quality_high
    },
)
