package app.garrinor.ui.vault

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.FieldLabel
import app.garrinor.ui.design.HelpCodeRow
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.vault_help_categories
import app.garrinor.ui.generated.resources.vault_help_certificates
import app.garrinor.ui.generated.resources.vault_help_intro
import app.garrinor.ui.generated.resources.vault_help_keys
import app.garrinor.ui.generated.resources.vault_help_passwords
import app.garrinor.ui.generated.resources.vault_help_snippets
import app.garrinor.ui.generated.resources.vault_help_snippets_hint
import app.garrinor.ui.generated.resources.vtail_category_certificates
import app.garrinor.ui.generated.resources.vtail_category_passwords
import app.garrinor.ui.generated.resources.vtail_category_ssh_keys
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * Runs inside the caller's column, so the children appear in call order: intro, categories, then
 * snippets.
 */
@Composable
internal fun ColumnScope.VaultHelpContent() {
    Txt(
        text = stringResource(Res.string.vault_help_intro),
        color = Garrinor.colors.dim,
        fontSize = 12.sp,
        lineHeight = 17.sp,
    )
    FieldLabel(stringResource(Res.string.vault_help_categories))
    // Each row's code reuses the category name string, so renaming a category also updates this
    // help text.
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
    FieldLabel(stringResource(Res.string.vault_help_snippets))
    // The backslash escapes the dollar sign, so the row shows the literal ${{vault:prod-db}}
    // instead of Kotlin treating it as a string template.
    HelpCodeRow(
        code = "\${{vault:prod-db}}",
        text = stringResource(Res.string.vault_help_snippets_hint),
    )
}
