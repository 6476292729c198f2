/*
 * Lets the owner loop apply each TerminalCommand through the screen state's applyCommand.
 */
package app.garrinor.ui.terminal

internal class ApplyCommandRef(private val receiver: TerminalScreenState) :
    suspend (TerminalCommand) -> Unit {
    override suspend fun invoke(command: TerminalCommand) = receiver.applyCommand(command)
}
