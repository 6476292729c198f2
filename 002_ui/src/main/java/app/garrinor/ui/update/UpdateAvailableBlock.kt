package app.garrinor.ui.update

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.app.LocalUpdates
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.settings_about_update_available
import app.garrinor.ui.generated.resources.settings_about_update_open
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * The "update available" note, reading the [LocalUpdates] host state.
 *
 * Renders nothing when there's no controller or no update
 * (`available == null`). Otherwise paints an amber 12 sp note (10 dp
 * above) and an Open button (8 dp above) that opens the release URL
 * through the platform [LocalUriHandler], ignoring any failure.
 */
@Composable
fun UpdateAvailableBlock() {
    // Returning early from this composable emits nothing, so no spacing is left behind when there
    // is no controller or no update.
    val updates = LocalUpdates.current ?: return
    val available = updates.available ?: return
    // The handler is read during composition because the onClick lambda runs outside it, where
    // CompositionLocals cannot be read.
    val uriHandler = LocalUriHandler.current

    Txt(
        text = stringResource(Res.string.settings_about_update_available, available.versionLabel),
        modifier = Modifier.padding(top = 10.dp),
        color = Garrinor.colors.amber,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
    // runCatching keeps a failed openUri, such as no handler for the URL, from escaping the click
    // callback. The failure is dropped without any message.
    GhostButton(
        label = stringResource(Res.string.settings_about_update_open),
        onClick = { runCatching { uriHandler.openUri(available.releaseUrl) } },
        modifier = Modifier.padding(top = 8.dp),
    )
}
