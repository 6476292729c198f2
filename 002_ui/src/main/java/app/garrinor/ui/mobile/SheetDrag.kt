/*
 * Lets a bottom sheet be pulled down by its grip, then either closed or sprung back. SheetDrag
 * holds the pull as a snapshot-state offset in pixels. The panel applies that offset through the
 * sheet modifier, while SheetHandle writes it from drag deltas. On release, the handle compares
 * the offset with DISMISS_DISTANCE and the fling speed with DISMISS_VELOCITY, then either calls
 * dismiss or animates the offset back to zero.
 */
package app.garrinor.ui.mobile

import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.garrinor.ui.theme.Garrinor
import kotlin.math.roundToInt

/** How far down a sheet must be pulled, or how fast flung, before it lets go. */
private val DISMISS_DISTANCE = 96.dp
/**
 * Compared with the velocity draggable reports on release, in pixels per second with downward
 * positive. Unlike the distance, it is not converted through the density.
 */
private const val DISMISS_VELOCITY = 1_200f

/**
 * The pull that moves a [MobileBottomSheet] down: [sheet] follows the finger on the
 * [SheetHandle]; pulled far or fast enough the sheet is dismissed, else it springs back.
 */
@Stable
class SheetDrag internal constructor(internal val dismiss: () -> Unit) {
    /**
     * Pixels of downward pull, never below zero. The offset lambda reads it during placement, so a
     * drag moves the panel without recomposing it.
     */
    internal var offset by mutableFloatStateOf(0f)

    /** Moves the panel by the pull so far. */
    val sheet: Modifier = Modifier.offset { IntOffset(0, offset.roundToInt()) }
}

/** The pull of a sheet that [onDismiss] closes. */
@Composable
fun rememberSheetDrag(onDismiss: () -> Unit): SheetDrag {
    val current by rememberUpdatedState(onDismiss)
    // The SheetDrag is made once, but rememberUpdatedState makes its dismiss always call the
    // newest onDismiss passed in.
    return remember { SheetDrag { current() } }
}

/** The grip atop a sheet: dragging it down moves the sheet by [drag]. */
@Composable
fun SheetHandle(drag: SheetDrag) {
    val dismissPx = with(LocalDensity.current) { DISMISS_DISTANCE.toPx() }
    // Positive deltas point downward. The clamp at zero stops an upward push from lifting the
    // sheet above its resting place; for example, an offset of 10 px with a delta of -30 becomes
    // 0.
    val state = rememberDraggableState { delta -> drag.offset = (drag.offset + delta).coerceAtLeast(0f) }
    Box(
        Modifier
            .fillMaxWidth()
            .draggable(
                state,
                Orientation.Vertical,
                onDragStopped = { velocity ->
                    if (drag.offset > dismissPx || velocity > DISMISS_VELOCITY) {
                        // Either test is enough: a short fast flick dismisses the sheet just as a
                        // slow pull past 96 dp does.
                        drag.dismiss()
                    } else {
                        // Runs in the drag-stop coroutine and writes each animation frame's value
                        // back into the offset until it reaches 0.
                        animate(drag.offset, 0f) { value, _ -> drag.offset = value }
                    }
                },
            )
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(36.dp, 4.dp).clip(RoundedCornerShape(2.dp)).background(Garrinor.colors.lineStrong))
    }
}
