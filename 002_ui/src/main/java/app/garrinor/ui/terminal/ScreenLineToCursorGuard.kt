/*
 * Gives the production input guard the cursor's logical line up to the cursor.
 */
package app.garrinor.ui.terminal

internal class ScreenLineToCursorGuard(private val receiver: TerminalScreenState) : () -> String {
    override fun invoke(): String = receiver.screenLineToCursor()
}
