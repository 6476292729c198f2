/*
 * Holds the bring-your-own-key form as Compose state and drives its status hint. ByokModelState
 * starts from the controller's saved endpoint, key and model, then keeps the typed values apart
 * from them. It reads the model list, favourites and refresh status live from
 * AiAssistantController. Each edit sets a hint. rememberByokModelState relaunches an effect on
 * every hint change and, for hints marked flash, clears the hint after FLASH_HINT_MS unless a
 * newer one has replaced it.
 */
package app.garrinor.ui.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/** How long a flash hint (refreshed, saved) stays. */
private const val FLASH_HINT_MS = 3_000L

/**
 * The bring-your-own-key form: the [baseUrl], [key] and [model] as typed (saved only through
 * [AiAssistantController.save]), the model list with its favourites, and a [hint] on the last
 * change.
 */
class ByokModelState internal constructor(private val ai: AiAssistantController) {
    /**
     * Seeded once, when remember creates the state; later changes to ai.settings don't flow back
     * into the typed fields.
     */
    var baseUrl: String by mutableStateOf(ai.settings.baseUrl)
        private set
    var key: String by mutableStateOf(ai.settings.apiKey)
        private set
    var model: String by mutableStateOf(ai.settings.model)
        private set

    /**
     * Public setter, so the model field can open and close its list directly.
     */
    var modelMenuOpen: Boolean by mutableStateOf(false)

    var hint: ByokHint? by mutableStateOf(null)
        private set

    /**
     * Read through from the controller on each access rather than copied, so a finished refresh
     * shows up without any change to this state.
     */
    val models: List<String> get() = ai.models
    val favorites: Set<String> get() = ai.favorites
    val refreshing: Boolean get() = ai.refreshingModels
    val refreshFailure: AiFailure? get() = ai.modelsFailure

    fun onEndpointChange(value: String) {
        baseUrl = value
        hint = ByokHint.ENDPOINT_CHANGED
    }

    fun onKeyChange(value: String) {
        key = value
        hint = ByokHint.KEY_CHANGED
    }

    fun onModelChange(value: String) {
        model = value
        hint = ByokHint.MODEL_CHANGED
    }

    /** Takes [value] from the model list and closes it. */
    fun onSelectModel(value: String) {
        model = value
        modelMenuOpen = false
        hint = ByokHint.MODEL_SELECTED
    }

    fun toggleFavorite(value: String) = ai.toggleFavorite(value)

    /** Fetches the model list of the endpoint and key as typed. */
    fun refresh() {
        hint = ByokHint.REFRESHING
        // Fetches with the typed endpoint and key, not the saved ones. On success the hint becomes
        // REFRESHED; on failure it is cleared instead of being set to a failure hint.
        ai.refreshModels(baseUrl, key) { failure -> hint = if (failure == null) ByokHint.REFRESHED else null }
    }

    fun markSaved() {
        hint = ByokHint.SAVED
    }

    /**
     * Clears only if the hint is still the one the timer was started for, so a hint set during the
     * wait survives.
     */
    internal fun clearFlash(shown: ByokHint) {
        if (hint == shown) hint = null
    }
}

/** The form of [ai]'s bring-your-own-key endpoint; a flash hint clears itself after a while. */
@Composable
fun rememberByokModelState(ai: AiAssistantController): ByokModelState {
    val state = remember(ai) { ByokModelState(ai) }
    val hint = state.hint
    // Keyed on the hint, so each new hint cancels the previous wait and starts its own, and a hint
    // without flash just ends the effect. Example: SAVED, then KEY_CHANGED a second later, cancels
    // the SAVED timer before it clears anything.
    LaunchedEffect(state, hint) {
        if (hint?.flash == true) {
            delay(FLASH_HINT_MS)
            state.clearFlash(hint)
        }
    }
    return state
}
