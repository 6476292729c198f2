package app.garrinor.ui.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.app.LocalSessionShare
import app.garrinor.ui.design.Txt
import app.garrinor.ui.share.ShareUiState
import app.garrinor.ui.theme.Garrinor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Remote-typing hint ([rememberTypingHint]) expiry re-check cadence. */
private const val TYPING_HINT_TICK_MS: Long = 2_000

/**
 * The remote-caret composable to overlay on [paneId], or null. Only produced while sharing is
 * [ShareUiState.Live], the shared pane is [paneId] and a peer is typing.
 */
@Composable
internal fun rememberTypingHint(paneId: String): (@Composable (Modifier) -> Unit)? {
  val sessionShare = LocalSessionShare.current ?: return null
  val liveState = (sessionShare.state as? ShareUiState.Live) ?: return null
  // Another pane being shared gives this pane no hint.
  if (sessionShare.sharedPaneId != paneId) return null
  val typingBy = liveState.typingBy
  // Keyed on the typing peer and the controller, so the hint expires after one tick unless it is refreshed.
  val tick: suspend CoroutineScope.() -> Unit = remember(typingBy, sessionShare) {
    {
      if (typingBy != null) {
        delay(TYPING_HINT_TICK_MS)
        // Expiry is left to the controller, given the tick length; a new typingBy recreates tick
        // and restarts this wait.
        sessionShare.expireTypingHint(TYPING_HINT_TICK_MS)
      }
    }
  }
  // Restarts whenever typingBy or tick changes; with no typing peer the effect does nothing.
  LaunchedEffect(typingBy, tick)
  if (typingBy == null) return null
  return { modifier: Modifier -> CollaboratorCaret(typingBy, modifier) }
}

/** Who of the share's viewers is typing, marked at the caret. */
@Composable
internal fun CollaboratorCaret(name: String, modifier: Modifier) {
    Txt(
        name,
        modifier.offset(y = (-16).dp).clip(RoundedCornerShape(4.dp)).background(Garrinor.colors.amber).padding(horizontal = 4.dp),
        color = Garrinor.colors.ink,
        fontSize = 10.sp,
        maxLines = 1,
    )
}
