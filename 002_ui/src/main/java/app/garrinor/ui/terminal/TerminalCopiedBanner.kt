/*
 * Shows the localized copied notice in an overlay banner with a copy icon on a cyan background,
 * and must be called inside AnimatedVisibility content since it extends that scope.
 */
package app.garrinor.ui.terminal

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.terminal_copied
import app.garrinor.ui.theme.Garrinor

import org.jetbrains.compose.resources.stringResource

@Composable
internal fun AnimatedVisibilityScope.TerminalCopiedBanner() {
    TerminalOverlayBanner(
        icon = "content_copy",
        text = stringResource(Res.string.terminal_copied),
        background = Garrinor.colors.cyan,
        accent = Garrinor.colors.surfaceDeep.copy(alpha = .8f),
        textColor = Garrinor.colors.cyanBright,
    )
}
