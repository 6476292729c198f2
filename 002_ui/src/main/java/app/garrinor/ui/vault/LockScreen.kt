/*
 * Draws a full-window cover with a lock symbol, a message and one button that calls the design
 * state's unlock. It asks for no password, and the cover stays until that state stops showing it.
 * The column fills the window with the opaque background, and consumeClicks is applied to the same
 * full area, so nothing underneath shows through.
 */
package app.garrinor.ui.vault

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.consumeClicks
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.shell_locked
import app.garrinor.ui.generated.resources.shell_unlock
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** The shell's own lock, used when it runs without a vault: a cover over everything until unlocked. */
@Composable
fun LockScreen(state: DesktopDesignState) {
    Column(
        Modifier.fillMaxSize().background(Garrinor.colors.bg).consumeClicks(),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Sym("lock", 40.sp, Garrinor.colors.cyan)
        Txt(stringResource(Res.string.shell_locked), color = Garrinor.colors.textBright, fontSize = 16.sp)
        // The bound reference calls unlock on the same state object that was passed in.
        PrimaryButton(stringResource(Res.string.shell_unlock), state::unlock)
    }
}
