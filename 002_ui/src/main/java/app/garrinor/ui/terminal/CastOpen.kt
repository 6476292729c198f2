package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.parseAsciicast
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.term_player_open
import app.garrinor.ui.vault.importTextFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.getString

/**
 * Opens the platform file picker for a recording and parses it via [importTextFile].
 *
 * A pick that is not a parseable recording resolves to [CastOpenResult.Invalid]; a dismissed picker
 * resolves to [CastOpenResult.Cancelled].
 */
suspend fun openCastFile(): CastOpenResult {
    // A null pick means the picker was dismissed, which is kept apart from a file that fails to
    // parse.
    val picked = importTextFile(getString(Res.string.term_player_open)) ?: return CastOpenResult.Cancelled
    // Parsing a long recording is real work, so it runs off the caller's dispatcher.
    val cast = withContext(Dispatchers.Default) { parseAsciicast(picked.text) }
        ?: return CastOpenResult.Invalid
    // The picked file's name travels with the parsed cast.
    return CastOpenResult.Loaded(cast, picked.name)
}
