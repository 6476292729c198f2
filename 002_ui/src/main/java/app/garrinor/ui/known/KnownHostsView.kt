/*
 * Shows the trusted host keys and the trusted certificate authorities, each taken from its
 * composition local and read again from storage when the view opens. A known host key is removed
 * in two steps: its row's delete button only stores the entry in `removing`, and the dialog drawn
 * after the column makes the call to `remove`. A CA row's delete button removes it at once.
 * `AddCaForm` passes the pasted key, pattern and label to `TrustedCaController.add` and shows the
 * `AddCaResult` it gets back. `SectionTitle`, `Dim`, `Mono` and `TableRow` give both sections the
 * same look.
 */
package app.garrinor.ui.known

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.app.LocalKnownHosts
import app.garrinor.ui.app.LocalTrustedCas
import app.garrinor.ui.design.ConfirmActionDialog
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.known_ca_add
import app.garrinor.ui.generated.resources.known_ca_added
import app.garrinor.ui.generated.resources.known_ca_duplicate
import app.garrinor.ui.generated.resources.known_ca_empty
import app.garrinor.ui.generated.resources.known_ca_invalid_key
import app.garrinor.ui.generated.resources.known_ca_invalid_pattern
import app.garrinor.ui.generated.resources.known_ca_key_placeholder
import app.garrinor.ui.generated.resources.known_ca_label_placeholder
import app.garrinor.ui.generated.resources.known_ca_missing_pattern
import app.garrinor.ui.generated.resources.known_ca_not_stored
import app.garrinor.ui.generated.resources.known_ca_pattern_placeholder
import app.garrinor.ui.generated.resources.known_ca_remove
import app.garrinor.ui.generated.resources.known_ca_title
import app.garrinor.ui.generated.resources.known_changed
import app.garrinor.ui.generated.resources.known_empty
import app.garrinor.ui.generated.resources.known_remove
import app.garrinor.ui.generated.resources.known_remove_message
import app.garrinor.ui.generated.resources.known_remove_title
import app.garrinor.ui.generated.resources.known_title
import app.garrinor.ui.mobile.MobileKnownHostRow
import app.garrinor.ui.mobile.MockKnownHost
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * The trusted host keys, each removable, and the certificate authorities trusted for host
 * certificates: listed, removed, and added from a pasted key. Reads [LocalKnownHosts] and
 * [LocalTrustedCas]; a missing one leaves its part out. [compact] lays each key out as a phone's row.
 */
@Composable
fun KnownHostsView(compact: Boolean = false) {
    val knownHosts = LocalKnownHosts.current
    val cas = LocalTrustedCas.current
    // The transport adds keys as it connects: read the file again each time the view opens.
    LaunchedEffect(knownHosts, cas) {
        // The effect is keyed on both controllers, so it runs again when another instance is
        // provided, but not on an ordinary recomposition.
        knownHosts?.refresh()
        cas?.refresh()
    }
    // Holds the host key waiting for confirmation; null means no dialog. It is set only by a row's
    // delete button, and either dialog button clears it.
    var removing by remember { mutableStateOf<KnownHostEntry?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (knownHosts != null) {
            SectionTitle(stringResource(Res.string.known_title))
            // The note is drawn on top of the loop, which draws nothing for an empty list.
            if (knownHosts.entries.isEmpty()) Dim(stringResource(Res.string.known_empty))
            knownHosts.entries.forEach { entry ->
                KnownHostRow(entry, compact) { removing = entry }
            }
        }
        if (cas != null) {
            SectionTitle(stringResource(Res.string.known_ca_title), Modifier.padding(top = 18.dp))
            if (cas.authorities.isEmpty()) Dim(stringResource(Res.string.known_ca_empty))
            cas.authorities.forEach { ca ->
                TableRow {
                    Column(Modifier.weight(1f)) {
                        // A CA saved with a blank label shows its key type instead.
                        Txt(ca.label.ifBlank { ca.keyType }, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Mono(ca.hostPattern)
                        // In compact mode the key type and the shortened fingerprint share one
                        // line in the label column. Otherwise they get columns 150dp and 170dp
                        // wide, which line up with the host key rows.
                        if (compact) Mono("${ca.keyType} ${shortFingerprint(ca.fingerprint)}")
                    }
                    if (!compact) {
                        Mono(ca.keyType, Modifier.width(150.dp))
                        Mono(shortFingerprint(ca.fingerprint), Modifier.width(170.dp))
                    }
                    // Unlike a host key, a CA is removed with no confirmation dialog.
                    IconBtn("delete", { cas.remove(ca.id) }, tooltip = stringResource(Res.string.known_ca_remove))
                }
            }
            AddCaForm(cas)
        }
    }
    // `removing` is only set by a host key row, and those rows exist only when `knownHosts` is
    // non-null. The title shows the key as `host:port`.
    removing?.let { entry ->
        ConfirmActionDialog(
            stringResource(Res.string.known_remove_title, "${entry.host.host}:${entry.host.port}"),
            stringResource(Res.string.known_remove_message),
            stringResource(Res.string.known_remove),
            { knownHosts?.remove(entry); removing = null },
            { removing = null },
        )
    }
}

@Composable
private fun KnownHostRow(entry: KnownHostEntry, compact: Boolean, onRemove: () -> Unit) {
    val known = entry.host
    if (compact) {
        // The compact layout returns early with a phone row built from `MockKnownHost`. Both
        // layouts put the same `known.host:port` test tag on the row.
        val row = MockKnownHost("${known.host}:${known.port}", "${known.keyType} ${shortFingerprint(known.fingerprint)}", entry.status)
        return MobileKnownHostRow(row, onRemove, Modifier.testTag("known.${known.host}:${known.port}"))
    }
    TableRow(Modifier.testTag("known.${known.host}:${known.port}")) {
        Column(Modifier.weight(1f)) {
            Txt("${known.host}:${known.port}", fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A key whose status is `Changed` gets a warning line in the sunset color under its
            // address.
            if (entry.status == KnownHostStatus.Changed) {
                Txt(stringResource(Res.string.known_changed), color = Garrinor.colors.sunset, fontSize = 11.sp)
            }
        }
        Mono(known.keyType, Modifier.width(150.dp))
        Mono(shortFingerprint(known.fingerprint), Modifier.width(170.dp))
        // Only the part of `seen` before the first `T` is shown, so an ISO-style timestamp shows
        // just its date. A value with no `T` is shown whole.
        Txt(known.seen.substringBefore('T'), Modifier.width(90.dp), color = Garrinor.colors.dim, fontSize = 11.5.sp)
        IconBtn("delete", onRemove, tooltip = stringResource(Res.string.known_remove))
    }
}

/** A pasted CA key line, the hosts it is trusted for and a label; the outcome shows below. */
@Composable
private fun AddCaForm(cas: TrustedCaController) {
    var key by remember { mutableStateOf("") }
    var pattern by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    // `result` is the outcome of the last add, and null hides the message line.
    var result by remember { mutableStateOf<AddCaResult?>(null) }
    Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Editing the key or the pattern clears the shown outcome, so an old message does not sit
        // under new input. Editing the label leaves it.
        ModalTextField(key, { key = it; result = null }, stringResource(Res.string.known_ca_key_placeholder), singleLine = false)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            ModalTextField(pattern, { pattern = it; result = null }, stringResource(Res.string.known_ca_pattern_placeholder), Modifier.weight(1f))
            ModalTextField(label, { label = it }, stringResource(Res.string.known_ca_label_placeholder), Modifier.weight(1f))
            // The button is enabled only once the key is not blank. Every other check, such as a
            // missing or invalid pattern or a duplicate, is left to `cas.add`, which reports it as
            // an `AddCaResult`.
            PrimaryButton(stringResource(Res.string.known_ca_add), {
                val outcome = cas.add(key, pattern, label)
                result = outcome
                // The fields are emptied only after `Added`, so after any failure the input stays
                // for correction.
                if (outcome is AddCaResult.Added) {
                    key = ""
                    pattern = ""
                    label = ""
                }
            }, Modifier.testTag("known.ca.add"), enabled = key.isNotBlank())
        }
        // The `when` is an expression that covers every `AddCaResult` case, so a new result type
        // needs a branch here. `Added` is matched with `is`; the other cases are compared
        // directly.
        result?.let { outcome ->
            val (text, ok) = when (outcome) {
                is AddCaResult.Added -> stringResource(Res.string.known_ca_added) to true
                AddCaResult.InvalidKey -> stringResource(Res.string.known_ca_invalid_key) to false
                AddCaResult.MissingPattern -> stringResource(Res.string.known_ca_missing_pattern) to false
                AddCaResult.InvalidPattern -> stringResource(Res.string.known_ca_invalid_pattern) to false
                AddCaResult.Duplicate -> stringResource(Res.string.known_ca_duplicate) to false
                AddCaResult.NotStored -> stringResource(Res.string.known_ca_not_stored) to false
            }
            // Only `Added` is shown in moss. Every failure is shown in sunset.
            Txt(text, color = if (ok) Garrinor.colors.moss else Garrinor.colors.sunset, fontSize = 11.5.sp)
        }
    }
}

@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // The modifier lets the second section add space above its title.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Txt(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        HLine()
    }
}

/**
 * Dim, smaller text used for the empty-list notes.
 */
@Composable
private fun Dim(text: String) = Txt(text, color = Garrinor.colors.dim, fontSize = 12.5.sp)

/**
 * One line of dim monospace text that ends with an ellipsis when it is too long; used for key
 * types, fingerprints and host patterns.
 */
@Composable
private fun Mono(text: String, modifier: Modifier = Modifier) =
    Txt(text, modifier, color = Garrinor.colors.dim, fontSize = 11.5.sp, fontFamily = LocalFonts.current.mono, maxLines = 1, overflow = TextOverflow.Ellipsis)

@Composable
private fun TableRow(modifier: Modifier = Modifier, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    // The content runs in a `RowScope`, so callers can give a column `weight(1f)` to fill the
    // space the fixed-width columns leave.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(7.dp)).background(Garrinor.colors.surface).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
