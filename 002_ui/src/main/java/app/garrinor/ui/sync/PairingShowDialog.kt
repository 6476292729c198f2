/*
 * Shows this device's side of pairing. An effect asks the coordinator for a pairing offer, and the
 * dialog draws a starting, ready or failed view from the answer. A ready offer appears as a QR
 * code of its link, the code in monospace, the session's server when known and the time it lapses.
 * A failure shows its reason and a retry button that bumps an attempt counter to run the request
 * again.
 */
package app.garrinor.ui.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.DialogActions
import app.garrinor.ui.design.DialogMessage
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.ModalScrim
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.consumeClicks
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.pairing_body
import app.garrinor.ui.generated.resources.pairing_close
import app.garrinor.ui.generated.resources.pairing_expires
import app.garrinor.ui.generated.resources.pairing_retry
import app.garrinor.ui.generated.resources.pairing_server
import app.garrinor.ui.generated.resources.pairing_starting
import app.garrinor.ui.generated.resources.pairing_title
import app.garrinor.ui.sync.qr.QrImage
import app.garrinor.ui.theme.Garrinor
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.jetbrains.compose.resources.stringResource

/**
 * Settings › Sync › Link a device: asks the server for a pairing offer and shows it as a QR code
 * (server and code) and as the code to type, with when it lapses.
 */
@Composable
fun PairingShowDialog(sync: SyncCoordinator, onDismiss: () -> Unit) {
    // Counts retries; only changes to it matter, because it keys the effect below.
    var attempt by remember { mutableStateOf(0) }
    var start by remember { mutableStateOf<PairingStart?>(null) }
    LaunchedEffect(sync, attempt) {
        // Cleared first so a retry shows the starting message again while the new request is in
        // flight. The effect is cancelled if the dialog leaves composition.
        start = null
        start = sync.startPairing()
    }
    val title = stringResource(Res.string.pairing_title)
    ModalScrim(onDismiss = onDismiss, label = title) {
        SyncCard(Modifier.consumeClicks()) {
            Txt(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp)
            DialogMessage(stringResource(Res.string.pairing_body))
            // A null start means no answer has arrived yet.
            when (val s = start) {
                null -> DialogMessage(stringResource(Res.string.pairing_starting))
                is PairingStart.Ready -> Column(
                    Modifier.fillMaxWidth().padding(top = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The QR image encodes the offer's link, while the code below it is for typing
                    // on the other device.
                    QrImage(s.offer.link, Modifier.size(220.dp).clip(RoundedCornerShape(8.dp)))
                    Txt(s.offer.code, color = Garrinor.colors.cyanBright, fontSize = 17.sp,
                        fontFamily = LocalFonts.current.mono, letterSpacing = 1.sp)
                    // The server line appears only when the session has a server URL.
                    sync.session?.serverUrl?.let {
                        Txt(stringResource(Res.string.pairing_server, it), color = Garrinor.colors.faint, fontSize = 11.5.sp)
                    }
                    // clockTime reads expiresAt as epoch milliseconds and formats it in the system
                    // time zone with the locale's short time style.
                    Txt(stringResource(Res.string.pairing_expires, clockTime(s.offer.expiresAt)), color = Garrinor.colors.faint, fontSize = 11.5.sp)
                }
                is PairingStart.Failed -> {
                    // Only the reason's fixed text is shown, through the same helper as the join
                    // form.
                    Txt(syncFailureText(SyncStatus.Failed(s.reason)), Modifier.padding(top = 10.dp), Garrinor.colors.danger, 12.5.sp)
                }
            }
            DialogActions {
                // Retry appears only after a failure. Each press increments attempt, which
                // restarts the effect and resets the view to starting.
                if (start is PairingStart.Failed) GhostButton(stringResource(Res.string.pairing_retry), { attempt++ })
                // Close is always present and calls the same onDismiss given to the scrim.
                PrimaryButton(stringResource(Res.string.pairing_close), onDismiss)
            }
        }
    }
}

/** [millis] as a short local clock time. */
private fun clockTime(millis: Long): String =
    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
