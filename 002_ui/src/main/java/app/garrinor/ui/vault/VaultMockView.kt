/*
 * Defines a section-header action button that shows the generate-key label and does nothing when
 * pressed.
 */
package app.garrinor.ui.vault

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.vault_generate_key
import org.jetbrains.compose.resources.stringResource

/**
 * remember keeps one empty click lambda across recompositions, so PrimaryButton gets the same
 * onClick instance each time.
 */
@Composable
private fun RowScope.SectionHeaderAddButton() {
    val addKeyLabel = stringResource(Res.string.vault_generate_key)
    PrimaryButton(addKeyLabel, remember { {} }, Modifier, "add")
}
