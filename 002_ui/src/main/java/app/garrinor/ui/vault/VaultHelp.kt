/*
 * Builds the vault help from localized string resources: a column of intro text, category rows and
 * a snippet example, plus a dialog that passes its content to HelpDialog with a title and a close
 * label. Two composables share the name VaultHelpContent. One is an internal ColumnScope
 * extension. The other is private, takes no receiver and stacks four titled sections. Which one
 * the dialog's lambda calls depends on the receiver type HelpDialog gives its content. Each string
 * is read with stringResource during composition, so the text follows the current locale.
 */
package app.garrinor.ui.vault

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.FieldLabel
import app.garrinor.ui.design.HelpCodeRow
import app.garrinor.ui.design.HelpDialog
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.help_close
import app.garrinor.ui.generated.resources.vault_help_categories
import app.garrinor.ui.generated.resources.vault_help_certificates
import app.garrinor.ui.generated.resources.vault_help_intro
import app.garrinor.ui.generated.resources.vault_help_keys
import app.garrinor.ui.generated.resources.vault_help_passwords
import app.garrinor.ui.generated.resources.vault_help_s1_body
import app.garrinor.ui.generated.resources.vault_help_s1_title
import app.garrinor.ui.generated.resources.vault_help_s2_body
import app.garrinor.ui.generated.resources.vault_help_s2_title
import app.garrinor.ui.generated.resources.vault_help_s3_body
import app.garrinor.ui.generated.resources.vault_help_s3_title
import app.garrinor.ui.generated.resources.vault_help_s4_body
import app.garrinor.ui.generated.resources.vault_help_s4_title
import app.garrinor.ui.generated.resources.vault_help_snippets
import app.garrinor.ui.generated.resources.vault_help_snippets_hint
import app.garrinor.ui.generated.resources.vault_help_title
import app.garrinor.ui.generated.resources.vtail_category_certificates
import app.garrinor.ui.generated.resources.vtail_category_passwords
import app.garrinor.ui.generated.resources.vtail_category_ssh_keys
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun ColumnScope.VaultHelpContent() {
    // Intro paragraph in the theme's dim color; the 17sp line height against 12sp text adds space
    // between wrapped lines.
    Txt(
        text = stringResource(Res.string.vault_help_intro),
        color = Garrinor.colors.dim,
        fontSize = 12.sp,
        lineHeight = 17.sp,
    )
    // Heading for the category list; each HelpCodeRow below pairs a category name, shown as code,
    // with its description resource.
    FieldLabel(stringResource(Res.string.vault_help_categories))
    HelpCodeRow(
        code = stringResource(Res.string.vtail_category_ssh_keys),
        text = stringResource(Res.string.vault_help_keys),
    )
    HelpCodeRow(
        code = stringResource(Res.string.vtail_category_passwords),
        text = stringResource(Res.string.vault_help_passwords),
    )
    HelpCodeRow(
        code = stringResource(Res.string.vtail_category_certificates),
        text = stringResource(Res.string.vault_help_certificates),
    )
    // Heading for the snippet section, followed by a single literal example.
    FieldLabel(stringResource(Res.string.vault_help_snippets))
    // The backslash escapes the dollar sign so Kotlin does not read ${ as a string template, and
    // the row shows the sample reference exactly as written; this code text is not localized.
    HelpCodeRow(
        code = "\${{vault:prod-db}}",
        text = stringResource(Res.string.vault_help_snippets_hint),
    )
}

/**
 * Keeps no state of its own: dismissal goes straight to the caller's onDismiss, and the expression
 * body returns whatever HelpDialog returns.
 */
@Composable
internal fun VaultHelpDialog(onDismiss: () -> Unit) =
    HelpDialog(
        title = stringResource(Res.string.vault_help_title),
        closeLabel = stringResource(Res.string.help_close),
        onDismiss = onDismiss,
        content = { VaultHelpContent() },
    )

/**
 * Four title and body pairs, titleSmall over bodySmall, with a 12dp spacer after each of the first
 * three so no gap trails the last section.
 */
@Composable
private fun VaultHelpContent() {
    Text(stringResource(Res.string.vault_help_s1_title), style = MaterialTheme.typography.titleSmall)
    Text(stringResource(Res.string.vault_help_s1_body), style = MaterialTheme.typography.bodySmall)
    Spacer(modifier = Modifier.height(12.dp))

    Text(stringResource(Res.string.vault_help_s2_title), style = MaterialTheme.typography.titleSmall)
    Text(stringResource(Res.string.vault_help_s2_body), style = MaterialTheme.typography.bodySmall)
    Spacer(modifier = Modifier.height(12.dp))

    Text(stringResource(Res.string.vault_help_s3_title), style = MaterialTheme.typography.titleSmall)
    Text(stringResource(Res.string.vault_help_s3_body), style = MaterialTheme.typography.bodySmall)
    Spacer(modifier = Modifier.height(12.dp))

    Text(stringResource(Res.string.vault_help_s4_title), style = MaterialTheme.typography.titleSmall)
    Text(stringResource(Res.string.vault_help_s4_body), style = MaterialTheme.typography.bodySmall)
}
