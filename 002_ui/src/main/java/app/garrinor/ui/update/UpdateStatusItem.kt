/*
 * Shows a compact update notice built from the update controller in LocalUpdates and its pending
 * notice. The notice supplies both the release URL and the version label, and the dismiss action
 * is handed to the controller.
 */
package app.garrinor.ui.update

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.app.LocalUpdates
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.settings_update_status
import app.garrinor.ui.generated.resources.shell_tip_close
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * Indicator that a newer release is available: an arrow icon plus the
 * version label. Tapping the label opens the release page; the close
 * icon dismisses the notice.
 *
 * Renders nothing when no update controller is provided or no update
 * is pending.
 */
@Composable
fun UpdateStatusItem() {
    // The early returns run before any layout is emitted, so a missing controller or notice leaves
    // no empty Row behind.
    val updates = LocalUpdates.current ?: return
    val notice = updates.notice ?: return
    val uriHandler = LocalUriHandler.current
    val mono = LocalFonts.current.mono

    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each clickable gets its own remembered interaction source, and indication = null means
        // neither tap draws a ripple or highlight.
        val labelInteraction = remember { MutableInteractionSource() }
        // The icon and label share this one clickable Row, so a tap on either opens the release
        // page; runCatching drops any exception from openUri instead of letting it escape the
        // click handler.
        Row(
            modifier = Modifier.clickable(
                interactionSource = labelInteraction,
                indication = null,
                onClick = {
                    runCatching { uriHandler.openUri(notice.releaseUrl) }
                },
            ),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Sym(
                name = "arrow_circle_up",
                size = 13.sp,
                color = Garrinor.colors.cyanBright,
            )
            // The label text is the settings_update_status resource formatted with
            // notice.versionLabel.
            Txt(
                text = stringResource(Res.string.settings_update_status, notice.versionLabel),
                color = Garrinor.colors.cyanBright,
                fontSize = 10.5.sp,
                fontFamily = mono,
            )
        }
        val dismissInteraction = remember { MutableInteractionSource() }
        // This icon sits outside the label Row, so dismissing never also opens the URL;
        // updates::dismiss is bound to the controller read above.
        Sym(
            name = "close",
            size = 12.sp,
            color = Garrinor.colors.faint,
            modifier = Modifier.clickable(
                interactionSource = dismissInteraction,
                indication = null,
                onClick = updates::dismiss,
            ),
            altText = stringResource(Res.string.shell_tip_close),
        )
    }
}
