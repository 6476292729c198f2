/*
 * Tells the production input guard whether the cursor's row soft-wraps onto the next.
 */
package app.garrinor.ui.terminal

internal class ScreenRowContinuesGuard(private val receiver: TerminalScreenState) : () -> Boolean {
    override fun invoke(): Boolean = receiver.screenRowContinues()
}
