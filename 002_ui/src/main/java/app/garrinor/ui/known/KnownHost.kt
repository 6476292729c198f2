/*
 * File-private record of one host's name, key type, fingerprint, last-seen text and changed flag.
 */
package app.garrinor.ui.known

private data class KnownHost(
    val name: String,
    val keyType: String,
    val fp: String,
    val seen: String,
    val changed: Boolean,
)
