/*
 * Draws a small translucent box over the desktop with its size, frame rate and last draw time. A
 * coroutine tied to the screen reads the render counters once a second and copies them into local
 * state, and that state write is what recomposes the box.
 */
package app.garrinor.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.rd_stats_draw
import app.garrinor.ui.generated.resources.rd_stats_fps
import app.garrinor.ui.generated.resources.rd_stats_size
import java.util.Locale
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/** The desktop size, frames a second and the last draw time, sampled once a second. */
@Composable
fun RemoteStatsOverlay(screen: RemoteDesktopScreenState, modifier: Modifier = Modifier) {
    // Keyed on the screen, so a new screen restarts both readings at 0.
    var fps by remember(screen) { mutableIntStateOf(0) }
    var drawNanos by remember(screen) { mutableLongStateOf(0L) }
    // Cancelled when the overlay leaves composition and restarted when the screen changes, so the
    // loop never outlives the overlay.
    LaunchedEffect(screen) {
        // Sampled rather than observed: the stats are written while drawing, where state writes
        // would ask for yet another frame.
        var lastFrames = screen.renderStats.frames
        while (true) {
            delay(1000)
            val frames = screen.renderStats.frames
            // Counts the frames drawn since the last sample one second earlier: a counter going
            // from 1200 to 1260 shows 60. Until the first sample the box shows 0.
            fps = (frames - lastFrames).toInt()
            lastFrames = frames
            drawNanos = screen.renderStats.lastDrawNanos
        }
    }
    Column(
        modifier
            .padding(8.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 8.dp, vertical = 5.dp),
    ) {
        val mono = LocalFonts.current.mono
        Txt(stringResource(Res.string.rd_stats_size, screen.desktopSize.width, screen.desktopSize.height), color = Color.White, fontSize = 11.sp, fontFamily = mono)
        Txt(stringResource(Res.string.rd_stats_fps, fps), color = Color.White, fontSize = 11.sp, fontFamily = mono)
        // Converts nanoseconds to milliseconds with two decimals, so 4_250_000 ns shows as 4.25;
        // Locale.ROOT keeps the decimal point a dot whatever the user's locale.
        Txt(
            stringResource(Res.string.rd_stats_draw, String.format(Locale.ROOT, "%.2f", drawNanos / 1e6)),
            color = Color.White,
            fontSize = 11.sp,
            fontFamily = mono,
        )
    }
}
