package app.garrinor.ui.snippet

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.Serializable

/**
 * A saved command. `${{vault:NAME}}` in [command] is filled with the vault entry NAME's password
 * when it runs. [group] files it under a category; [hotkey] is the desktop key chord that runs it.
 */
@Serializable
data class Snippet(
    val id: String,
    val title: String,
    val command: String,
    val group: String? = null,
    val hotkey: String? = null,
) {
    companion object {
        /** The record kind snippets are stored under. */
        const val KIND = "snippet"
    }
}

/**
 * A stable holder for a [snippet], backed by snapshot state so rows whose value did not change can
 * skip recomposition.
 */
@Stable
class SnippetEntry(snippet: Snippet) {
    var snippet by mutableStateOf(snippet)
        internal set

    /** Read from the current snippet each time, so it follows any replacement of it. */
    val id: String get() = snippet.id
}
