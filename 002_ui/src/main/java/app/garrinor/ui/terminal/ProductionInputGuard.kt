/*
 * Decides whether a piece of input would run a command the risk classifier flags. [aside] joins
 * what is already typed on the cursor's line, read through the four screen lambdas, with the new
 * input. It splits the result at the run characters and keeps one line to judge. [holds] then asks
 * assessCommandRisk about that line. The lambdas are called on every [aside], so each check sees
 * the screen as it is at that moment.
 */
package app.garrinor.ui.terminal

import app.garrinor.shared.ai.CommandRisk
import app.garrinor.shared.ai.assessCommandRisk

/**
 * The production guard's check of input: it finds the command lines the input would run, the
 * part already typed read from the screen, and holds those the one risk classifier flags.
 */
internal class ProductionInputGuard(
    private val lineToCursor: () -> String,
    private val rowContinues: () -> Boolean,
    private val rowText: () -> String,
    private val cursorCol: () -> Int,
) {
    /**
     * What [text] would run. [promptLength] is where the prompt ends on the cursor's line, null
     * while nothing has been typed on it.
     */
    fun aside(text: String, promptLength: Int?): GuardAside {
        // The index of the first run character in the new text, or -1 when the input only adds to
        // the line and runs nothing.
        val runAt = text.indexOfFirst { it in RUN_LINE_CONTROLS }
        // The typed part is the row up to the cursor plus the row after the cursor with trailing
        // blanks trimmed, minus the prompt. For example, a prompt length of 2 on "$ ls -l" gives
        // "ls -l". A null promptLength gives an empty string.
        val typed = promptLength?.let { start ->
            (lineToCursor() + rowText().drop(cursorCol()).trimEnd()).drop(start)
        }.orEmpty()
        val onLine = !rowContinues()
        if (runAt < 0) return GuardAside(typed + printable(text), null, onLine)
        // Every line the input ends with a run key runs; the text after the last one only waits.
        val lines = (typed + text).split(*RUN_LINE_CONTROLS).dropLast(1).map(::printable)
        // The first flagged line is shown, so a risky command is not hidden behind a harmless one
        // sent before it. With none flagged, the first line stands in.
        val line = lines.firstOrNull { assessCommandRisk(it).risk != CommandRisk.None } ?: lines.first()
        return GuardAside(line, runAt, onLine)
    }

    /** Whether [aside] runs a risky line. */
    fun holds(aside: GuardAside): Boolean =
        aside.length != null && assessCommandRisk(aside.line).risk != CommandRisk.None

    // The characters of [text] that land on the command line.
    private fun printable(text: String): String = text.filter { it >= ' ' && it != '\u007f' }
}
