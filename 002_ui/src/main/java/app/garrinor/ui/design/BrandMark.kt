package app.garrinor.ui.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garrinor.ui.theme.Garrinor

/**
 * The brand plate: [BrandMark] centered on a near-black, rounded square filled
 * with a dark radial gradient (`#142634` at the center fading to `#05090D`).
 * Sized by the caller; [corner] is the corner radius of the clipped square.
 */
@Composable
fun BrandPlate(size: Dp, corner: Dp, modifier: Modifier = Modifier) {
    // clip comes before background so the gradient is painted only inside the rounded shape. With
    // default center and radius, the three colors are spread evenly from the box center to its
    // shorter half-side.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(corner))
            .background(
                Brush.radialGradient(
                    listOf(
                        Color(0xFF142634),
                        Color(0xFF0A141B),
                        Color(0xFF05090D),
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The mark gets the full plate size, so its only margin is the empty border of the
        // 120-unit grid.
        BrandMark(size = size)
    }
}

/**
 * The Garrinor brand mark, drawn as vector on [Canvas] rather than an Image asset.
 * The geometry is authored on a 120×120 grid and scaled uniformly by the
 * smaller dimension of the canvas, so a non-square container keeps the mark's
 * proportions.
 *
 * Colors are read straight from `Garrinor.colors` and passed into the [Canvas]
 * draw lambda as plain values: a composable read can't happen inside the
 * drawing lambda. The wave arcs step alpha outer→inner (0.18 → 0.45 → 0.85
 * by radius), and a spiral stroke with a linear teal gradient is drawn on top.
 */
@Composable
fun BrandMark(
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
) {
    val teal = Garrinor.colors.teal
    val tealLight = Garrinor.colors.tealLight
    val tealDeep = Garrinor.colors.tealDeep

    Canvas(modifier = modifier.size(size)) {
        /**
         * One signal arc of the brand mark: an arc of [r] grid units of
         * radius, drawn at [alpha].
         */
        data class Wave(
            val r: Float,
            val alpha: Float,
        )

        // One grid unit in pixels. For example, a 240×180 canvas gives u = 1.5, so the arcs stroke
        // at 9.75 px.
        val u = this.size.minDimension / 120f
        val sw = 6.5f * u

        // Center of the wave arcs on the 120-unit grid.
        val cx = 58f * u
        val cy = 60f * u

        // Radii sit 14 units apart with 6.5-unit strokes, leaving a 7.5-unit gap between
        // neighboring arcs.
        listOf(
            Wave(26f, 0.85f),
            Wave(40f, 0.45f),
            Wave(54f, 0.18f),
        ).forEach { (r, alpha) ->
            val rr = r * u
            // Angles run clockwise from 3 o'clock, so each arc spans -50° to +50°, opens to the
            // right and is symmetric about the horizontal line through cy.
            drawArc(
                color = teal.copy(alpha = alpha),
                startAngle = -50f,
                sweepAngle = 100f,
                useCenter = false,
                topLeft = Offset(cx - rr, cy - rr),
                size = Size(rr * 2, rr * 2),
                style = Stroke(width = sw, cap = StrokeCap.Round),
            )
        }
        // Drawn after the arcs so the spiral sits on top. Its points stay within x 31–60 and y
        // 34–81 grid units.
        val spiral = Path().apply {
            moveTo(60f * u, 44f * u)
            cubicTo(60f * u, 37f * u, 53f * u, 34f * u, 46f * u, 34f * u)
            cubicTo(36f * u, 34f * u, 31f * u, 40f * u, 31f * u, 47f * u)
            cubicTo(31f * u, 60f * u, 60f * u, 54f * u, 60f * u, 68f * u)
            cubicTo(60f * u, 77f * u, 53f * u, 81f * u, 45f * u, 81f * u)
            cubicTo(36f * u, 81f * u, 31f * u, 77f * u, 31f * u, 70f * u)
        }
        // The gradient runs from (31,32) to (60,84), just past the spiral's extent, so the whole
        // stroke shades from tealLight to tealDeep.
        drawPath(
            path = spiral,
            brush = Brush.linearGradient(
                colors = listOf(tealLight, tealDeep),
                start = Offset(31f * u, 32f * u),
                end = Offset(60f * u, 84f * u),
            ),
            style = Stroke(width = 10.5f * u, cap = StrokeCap.Round),
        )
    }
}
