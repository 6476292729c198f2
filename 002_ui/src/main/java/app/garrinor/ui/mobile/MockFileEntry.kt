/*
 * Holds one mock file row's icon, name, meta, trailing text and selection flag.
 */
package app.garrinor.ui.mobile

private data class MockFileEntry(
    val icon: String,
    val name: String,
    val meta: String,
    val trailing: String,
    val selected: Boolean = false,
)
