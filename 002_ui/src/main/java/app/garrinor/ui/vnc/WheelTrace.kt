/*
 * Optional wheel diagnostics written to stderr. The switch is a JVM system property read once when
 * the file's state is first loaded, so it cannot change while running. The format helpers build
 * the traced lines, and wheelTrace evaluates them only when tracing is on.
 */
package app.garrinor.ui.vnc

/** Wheel tracing, for finding out what a touchpad sends: on with `-Dgarrinor.wheelTrace=true`. */
private val wheelTracing: Boolean = java.lang.Boolean.getBoolean("garrinor.wheelTrace")

/** Prints the [line] to stderr when wheel tracing is on; the line is built only then. */
internal inline fun wheelTrace(line: () -> String) {
    // The lambda is called only inside this check, so formatting costs nothing while tracing is
    // off.
    if (wheelTracingOn()) System.err.println("wheel: " + line())
}

@PublishedApi
internal fun wheelTracingOn(): Boolean = wheelTracing

internal fun formatWheelDrop(sample: WheelSample): String =
    "dropped ${sample.type} dx=${sample.deltaX} dy=${sample.deltaY}: not over the desktop"

internal fun formatWheelTrace(sample: WheelSample, dx: Int, dy: Int, masks: Int, held: Int): String =
    "${sample.type} dx=${sample.deltaX} dy=${sample.deltaY} -> notches x=$dx y=$dy, $masks events, held=$held"

internal fun formatWheelClamp(sample: WheelSample, x: Int, y: Int): String =
    "${sample.type} over the letterbox, sent at the edge $x,$y"
