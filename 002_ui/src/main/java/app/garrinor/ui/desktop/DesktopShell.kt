package app.garrinor.ui.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.VLine
import app.garrinor.ui.theme.Garrinor

/**
 * The desktop root frame: [TitleBar], a body row of {[IconRail] | the workspace Viewport}, and the
 * bottom [StatusBar]. In [bare] mode only the Viewport is shown. The body takes the remaining
 * height, so no literal heights.
 */
@Composable
fun DesktopShell(
  state: DesktopDesignState,
  onLock: (() -> Unit)?,
  windowChrome: WindowChrome?,
  bare: Boolean,
) {
  // In `bare` mode the window is switched to fullscreen through [windowChrome]; leaving bare mode
  // or leaving the composition switches it back to windowed.
  DisposableEffect(bare, windowChrome) {
    windowChrome?.setFullscreen(bare)
    // When bare or windowChrome changes, this dispose runs before the effect reapplies, so the
    // window passes through windowed first; a null windowChrome makes both calls no-ops.
    onDispose { windowChrome?.setFullscreen(false) }
  }

  Column(
    modifier = Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Opt out in bare mode so the Viewport reclaims the whole view.
    if (!bare) {
      TitleBar(state, onLock, windowChrome)
      HLine()
    }
    // weight(1f) gives the row whatever height the bars leave; in bare mode that is the whole
    // column.
    Row(
      modifier = Modifier.weight(1f).fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      if (!bare) {
        IconRail(state)
        // The divider is gated with the rail so bare mode leaves no stray line at the edge.
        VLine(color = Garrinor.colors.line)
      }
      // Filling the row's full height keeps the viewport tall even when its content is shorter.
      Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
        Viewport(state)
      }
    }
    if (!bare) {
      HLine()
      StatusBar()
    }
  }
}
