/*
 * Provides the small pill banners shown over the terminal. [TerminalOverlayBanner] gives the
 * shared look of an icon and one line of text on a tinted, edged pill. [CopiedBanner] turns a
 * counter into a brief appearance: each new nonce restarts a LaunchedEffect timer that shows the
 * banner for [COPIED_BANNER_MS] and then hides it. The change is animated as a fade in and out.
 */
package app.garrinor.ui.terminal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import kotlinx.coroutines.delay

/** How long the "copied" banner stays up after a copy. */
private const val COPIED_BANNER_MS = 1_200L

/**
 * A small pill over the terminal: the [icon] (a Material Symbols name) and [text]. [accent] backs
 * the pill so it reads over any output, [background] tints it, edges it and colours the icon, and
 * [textColor] is the text's.
 */
@Composable
internal fun TerminalOverlayBanner(icon: String, text: String, background: Color, accent: Color, textColor: Color) {
    // A 50 percent corner radius makes both short ends fully round, whatever the pill's width.
    val shape = RoundedCornerShape(50)
    // Modifier order matters here. The top padding sits outside the pill, the opaque accent is
    // painted first, and the 16 % tint is layered over it so the pill reads over any output. The
    // border is at half alpha, and the inner padding pushes the content in from the edge.
    Row(
        Modifier
            .padding(top = 10.dp)
            .background(accent, shape)
            .background(background.copy(alpha = 0.16f), shape)
            .border(1.dp, background.copy(alpha = 0.5f), shape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes the full background colour, unlike the faint tint behind it.
        Sym(icon, size = 15.sp, color = background)
        Spacer(Modifier.width(6.dp))
        // Kept to one line so the pill never grows taller with long text.
        Txt(text, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * Shows the "copied" banner for a moment each time [nonce] changes. The initial 0 means nothing
 * was copied yet, so it shows nothing.
 */
@Composable
internal fun CopiedBanner(nonce: Int, modifier: Modifier) {
    // Kept across recompositions. Only the effect below changes it.
    var visible by remember { mutableStateOf(false) }
    // Keyed on the nonce, so a new value cancels the running effect, including its delay, before
    // starting again.
    LaunchedEffect(nonce) {
        // A new nonce restarts the timer, so back-to-back copies keep the banner up.
        visible = nonce != 0
        // The initial nonce of 0 leaves the banner hidden with no timer.
        if (!visible) return@LaunchedEffect
        delay(COPIED_BANNER_MS)
        visible = false
    }
    // AnimatedVisibility keeps the content composed during the fade-out after visible turns false.
    AnimatedVisibility(visible, modifier, enter = fadeIn(), exit = fadeOut()) {
        TerminalCopiedBanner()
    }
}
