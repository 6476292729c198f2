package app.garrinor.ui.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import app.garrinor.shared.terminal.parseAsciicast
import app.garrinor.ui.app.DesktopDesignState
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

/** Runs the recording picker each time the Play action asks [state] for it, handing [onResult] what it gave. */
@Composable
fun CastOpenDriver(state: DesktopDesignState, onResult: (CastOpenResult) -> Unit) {
    val requested = state.castOpenRequested
    LaunchedEffect(requested) {
        if (state.takeCastOpenRequest()) onResult(openCastFile())
    }
}
