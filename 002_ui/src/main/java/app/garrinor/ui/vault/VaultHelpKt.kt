package app.garrinor.ui.vault

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garrinor.ui.design.HelpDialog
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.help_close
import app.garrinor.ui.generated.resources.vault_help_s1_body
import app.garrinor.ui.generated.resources.vault_help_s1_title
import app.garrinor.ui.generated.resources.vault_help_s2_body
import app.garrinor.ui.generated.resources.vault_help_s2_title
import app.garrinor.ui.generated.resources.vault_help_s3_body
import app.garrinor.ui.generated.resources.vault_help_s3_title
import app.garrinor.ui.generated.resources.vault_help_s4_body
import app.garrinor.ui.generated.resources.vault_help_s4_title
import app.garrinor.ui.generated.resources.vault_help_title
import org.jetbrains.compose.resources.stringResource

/**
 * Title and close label are read from string resources, so the dialog follows the app's locale.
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
 * Four help sections, each a small title over its body text. A new section needs its own title and
 * body resources.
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

    // There is no spacer after the last section, so nothing pads the bottom of the dialog content.
    Text(stringResource(Res.string.vault_help_s4_title), style = MaterialTheme.typography.titleSmall)
    Text(stringResource(Res.string.vault_help_s4_body), style = MaterialTheme.typography.bodySmall)
}
