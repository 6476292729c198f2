/*
 * Pairs a piece of held input text with how it arrived.
 */
package app.garrinor.ui.terminal

data class HeldInput(
    val text: String,
    val from: HeldInputSource,
)
