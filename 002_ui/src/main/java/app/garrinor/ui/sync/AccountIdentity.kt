/*
 * Renders a bordered identity block showing the account id and, when available, this device's
 * sharing fingerprint, each with a copy button. A single `copied` state, holding the value last
 * copied, is shared by both rows. Clicking a row copies its full value to the clipboard and then
 * sets `copied`; the matching row swaps its button for a check mark. A `LaunchedEffect` keyed on
 * that state clears it again. The fingerprint is shown shortened by `elideFingerprint`, but the
 * full string is what gets copied.
 */
package app.garrinor.ui.sync

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource

import app.garrinor.ui.app.LocalTeams
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.sync_account_id_label
import app.garrinor.ui.generated.resources.sync_copied
import app.garrinor.ui.generated.resources.sync_identity_hint
import app.garrinor.ui.generated.resources.sync_sharing_fingerprint_label
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.vault.copyTextToClipboard

import kotlinx.coroutines.delay

/**
 * Shows the linked account's id and, when the teams coordinator provides one, this device's sharing
 * fingerprint. Each row can be copied; the "copied" marker clears itself after 1.5 s.
 */
@Composable
fun AccountIdentityBlock(accountId: String, modifier: Modifier = Modifier) {
    val teams = LocalTeams.current
    // Recomputed only when `teams` or `accountId` changes. It is null when no teams coordinator is
    // provided or when `ownFingerprint()` returns null, and in either case the second row is not
    // shown.
    val ownFingerprint = remember(teams, accountId) { teams?.ownFingerprint() }
    val mono = LocalFonts.current.mono
    // Stores the copied value itself rather than a row index, so each row tests equality against
    // it. If the account id and the fingerprint were equal strings, both rows would show "Copied"
    // at once.
    var copied by remember { mutableStateOf<String?>(null) }
    // Because the effect is keyed on `copied`, copying the other row while a marker is showing
    // cancels the pending delay. It then starts a fresh 1.5 s timer for the new value.
    LaunchedEffect(copied) {
        if (copied != null) {
            delay(1500)
            copied = null
        }
    }

    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .border(1.dp, Garrinor.colors.cyan08, RoundedCornerShape(9.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The copied `value` is the raw `accountId`, while `display` is the result of
        // `untrustedLabel`, so what lands on the clipboard need not match what is drawn.
        IdentityRow(
            label = stringResource(Res.string.sync_account_id_label),
            value = accountId,
            mono = mono,
            copied = copied == accountId,
            display = untrustedLabel(accountId),
            onCopied = remember(accountId) { { copied = accountId } },
        )
        if (ownFingerprint != null) {
            IdentityRow(
                label = stringResource(Res.string.sync_sharing_fingerprint_label),
                value = ownFingerprint,
                mono = mono,
                copied = copied == ownFingerprint,
                display = elideFingerprint(ownFingerprint),
                onCopied = remember(ownFingerprint) { { copied = ownFingerprint } },
            )
        }
        Txt(
            stringResource(Res.string.sync_identity_hint), Modifier,
            Garrinor.colors.faint, 11.sp, lineHeight = 15.sp,
        )
    }
}

/** One row of the identity block: an uppercased label, the displayed value, and a copy button that is
 *  replaced by a check and "Copied" while [copied] is true. */
@Composable
private fun IdentityRow(
    label: String,
    value: String,
    mono: androidx.compose.ui.text.font.FontFamily,
    copied: Boolean,
    display: String = value,
    onCopied: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f)) {
            Txt(
                label.uppercase(), Modifier, Garrinor.colors.faint, 10.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp,
            )
            Txt(display, Modifier.padding(top = 3.dp), Garrinor.colors.cyanBright, 13.sp, fontFamily = mono)
        }
        // While the marker is showing, the copy button is removed from the row, so the same row
        // cannot be copied again until the effect resets `copied`.
        if (copied) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Sym("check", 16.sp, Garrinor.colors.moss)
                Txt(stringResource(Res.string.sync_copied), Modifier, Garrinor.colors.moss, 11.sp)
            }
        } else {
            // Copies to the clipboard first and only then reports the copy, so the check mark
            // appears after the clipboard call has run.
            val onClick = remember(value, onCopied) {
                {
                    copyTextToClipboard(value)
                    onCopied()
                }
            }
            Box(
                Modifier.clip(RoundedCornerShape(7.dp)).clickable(onClick = onClick).padding(6.dp),
                contentAlignment = Alignment.TopStart,
            ) { Sym("content_copy", 16.sp, Garrinor.colors.dim) }
        }
    }
}

/** Shortens a dash-grouped fingerprint to its first two and last two groups joined by an ellipsis;
 *  values with fewer than five groups are returned unchanged. */
fun elideFingerprint(value: String): String {
    // For example, "ab-cd-ef-gh-ij-kl" splits into 6 groups and becomes "ab-cd-…-ij-kl". A value
    // with no dash is a single group and is returned unchanged.
    val groups = value.split('-')
    // At exactly 5 groups, "a-b-c-d-e" becomes "a-b-…-d-e", so only the middle group is hidden.
    return if (groups.size >= 5)
        groups.take(2).joinToString("-") + "-" + "…" + "-" + groups.takeLast(2).joinToString("-")
    else value
}
