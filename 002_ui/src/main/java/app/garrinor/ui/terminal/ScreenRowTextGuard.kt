/*
 * Hands the production input guard the cursor row's text, trailing blanks trimmed.
 */
package app.garrinor.ui.terminal

internal class ScreenRowTextGuard(private val receiver: TerminalScreenState) : () -> String {
    override fun invoke(): String = receiver.screenRowText()
}
