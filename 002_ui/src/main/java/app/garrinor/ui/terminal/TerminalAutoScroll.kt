package app.garrinor.ui.terminal

/**
 * Sticky-bottom auto-scroll policy for the terminal viewport. The plain rule —
 * follow the bottom iff `value ≥ max` — is wrong here in two ways a shell
 * buffer is especially exposed to: a remote program repaints rows while the
 * user is reading scrollback, and the user's own typed command must pull the
 * view back down even from mid-scrollback. So:
 * - a new input version always snaps to the bottom — typing yanks the view back;
 * - a growing `max` keeps following only if the reader was already at the
 *   bottom **before this repaint's growth** — i.e. on the `max` of the
 *   previous call. Without that comparison an in-viewport redraw would still
 *   "catch up" because the layout may not have delivered the repaint's
 *   `maxValue` yet when the effect re-runs;
 * - the first call always snaps.
 */
internal class TerminalAutoScroll(initialInputVersion: Int, private val slackPx: Int) {
    /**
     * Null until the first call, which makes that call snap regardless of position.
     */
    private var previousMax: Int? = null
    private var lastInput = initialInputVersion

    fun shouldSnap(value: Int, max: Int, inputVersion: Int): Boolean {
        // Any change counts as typing, not only an increase.
        val typed = inputVersion != lastInput
        lastInput = inputVersion
        val previous = previousMax
        // Stored before the check so the next call compares against this call's max, not the one
        // after the repaint.
        previousMax = max
        // Sticking is judged against the previous max, so in-viewport growth alone never pulls a
        // reader out of scrollback.
        return typed || previous == null || shouldStickToBottom(value, previous, slackPx)
    }
}
