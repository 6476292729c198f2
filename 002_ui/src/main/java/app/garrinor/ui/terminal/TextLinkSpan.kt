/*
 * Pairs a text range, from start to endExclusive, with the uri it links to.
 */
package app.garrinor.ui.terminal

data class TextLinkSpan(
    val start: Int,
    val endExclusive: Int,
    val uri: String,
)
