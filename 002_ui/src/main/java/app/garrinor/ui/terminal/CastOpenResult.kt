package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.Asciicast

/** The outcome of handing one picked file to the player: loaded, not-a-recording, or the picker was dismissed. */
sealed interface CastOpenResult {
    /**
     * The only outcome that carries data.
     */
    data class Loaded(val cast: Asciicast, val fileName: String) : CastOpenResult
    data object Invalid : CastOpenResult
    /**
     * Nothing was picked, so unlike Invalid, nothing failed to parse.
     */
    data object Cancelled : CastOpenResult
}
