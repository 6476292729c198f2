/*
 * Holds one mock snippet's icon, title and command text.
 */
package app.garrinor.ui.mobile

private data class MockMobileSnippet(
    val icon: String,
    val title: String,
    val cmd: String,
)
