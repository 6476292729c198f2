/*
 * Lets the owner loop push the emulator's current snapshot into Compose state.
 */
package app.garrinor.ui.terminal

internal class PublishSnapshotRef(private val receiver: TerminalScreenState) : () -> Unit {
    override fun invoke() = receiver.publishSnapshot()
}
