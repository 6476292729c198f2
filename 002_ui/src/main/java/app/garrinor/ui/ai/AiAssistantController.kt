/*
 * Holds the AI assistant's Compose-observable state and runs its requests. Every settings change
 * goes through update, which sets the state and then saves it via saver. The quick chat sends the
 * system prompt plus every turn and streams the answer through runner. A generation counter makes
 * a cleared conversation ignore late callbacks. refreshModels fetches a model list on its own job
 * with a short-lived provider. refresh and clearCloud read the settings again from settingsLoader,
 * which by default returns the initial settings.
 */
package app.garrinor.ui.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.ai.AiEndpoint
import app.garrinor.shared.ai.AiException
import app.garrinor.shared.ai.AiMessage
import app.garrinor.shared.ai.AiPolicy
import app.garrinor.shared.ai.AiProvider
import app.garrinor.shared.ai.AiProviderKind
import app.garrinor.shared.ai.AiRole
import app.garrinor.shared.ai.AiSettings
import app.garrinor.shared.ai.LocalModelsController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * The AI assistant: its settings (saved through [saver]), the quick-chat conversation, the
 * bring-your-own-key model list, and a [TerminalAiController] per terminal. Requests go to the
 * provider [providerFactory] makes for the endpoint of the settings; [localModelInstalled] tells
 * whether an on-device model is there, [localModels] manages them.
 */
class AiAssistantController(
    initialSettings: AiSettings,
    private val saver: (AiSettings) -> Unit,
    private val providerFactory: (AiEndpoint) -> AiProvider,
    private val scope: CoroutineScope,
    private val settingsLoader: () -> AiSettings = { initialSettings },
    private val localModelInstalled: (String) -> Boolean = { false },
    val localModels: LocalModelsController? = null,
) {
    internal val runner = AiStreamRunner(providerFactory, scope)

    var settings: AiSettings by mutableStateOf(initialSettings)
        private set

    val enabled: Boolean get() = settings.enabled

    /** On, and its provider set up: a question can be asked. */
    val ready: Boolean get() = enabled && isConfigured()

    /** A quick-chat answer is on its way. */
    var busy: Boolean by mutableStateOf(false)
        private set

    private val turnList = mutableStateListOf<AiTurn>()
    val turns: List<AiTurn> get() = turnList

    /** The answer so far while it streams ("" before the first text), else null. */
    var streaming: String? by mutableStateOf(null)
        private set

    /** Why the last question got no answer. */
    var error: AiFailure? by mutableStateOf(null)
        private set

    /** The models the endpoint listed at the last refresh. */
    var models: List<String> by mutableStateOf(emptyList())
        private set

    var modelsFailure: AiFailure? by mutableStateOf(null)
        private set

    var refreshingModels: Boolean by mutableStateOf(false)
        private set

    val favorites: Set<String> get() = settings.favorites

    private var language: () -> String = { "English" }

    // Bumped by each new or cleared conversation, so a cancelled stream's late callbacks are ignored.
    private var generation = 0
    private var chatJob: Job? = null
    private var modelsJob: Job? = null

    /** Whether the chosen provider has what it needs: an installed model, or endpoint, key and model. */
    fun isConfigured(): Boolean = when (settings.provider) {
        // DEVICE needs a chosen model that localModelInstalled confirms; with the default check,
        // which returns false, DEVICE is never configured.
        AiProviderKind.DEVICE -> settings.localModel.isNotBlank() && localModelInstalled(settings.localModel)
        AiProviderKind.BYOK -> settings.baseUrl.isNotBlank() && settings.apiKey.isNotBlank() && settings.model.isNotBlank()
    }

    /** Asks the quick chat [text]; ignored while an answer streams or the assistant isn't ready. */
    fun ask(text: String) {
        val question = text.trim()
        // A blank question, or a second question while an answer is busy, returns without touching
        // the turns.
        if (question.isEmpty() || busy || !ready) return
        error = null
        turnList += AiTurn(AiRole.USER, question)
        // The whole conversation is sent every time, system prompt first, so the provider sees
        // every earlier turn, including the one just added.
        val messages = listOf(systemMessage(AiPrompts.CHAT)) + turnList.map { AiMessage(it.role, it.text) }
        // Each callback compares its captured gen with the current generation; once
        // clearConversation bumps it, a stale stream's text, answer and error are all dropped.
        val gen = ++generation
        busy = true
        streaming = ""
        chatJob = runner.launch(
            endpoint(), messages,
            onDelta = { if (gen == generation) streaming = it },
            onComplete = { if (gen == generation) turnList += AiTurn(AiRole.ASSISTANT, it) },
            onError = { if (gen == generation) error = it },
            onFinally = {
                if (gen == generation) {
                    // Only the current stream clears busy and streaming; for a stale one,
                    // clearConversation has already reset them.
                    streaming = null
                    busy = false
                }
            },
        )
    }

    /** Stops an answer on its way and forgets the conversation. */
    fun clearConversation() {
        // The counter is bumped before the cancel, so callbacks that still arrive from the
        // cancelled job see a different generation.
        generation++
        chatJob?.cancel()
        turnList.clear()
        streaming = null
        error = null
        busy = false
    }

    /** Saves the bring-your-own-key endpoint: [key], [model] and [baseUrl], trimmed. */
    fun save(key: String, model: String, baseUrl: String) {
        update(settings.copy(apiKey = key.trim(), model = model.trim(), baseUrl = baseUrl.trim()))
    }

    fun setEnabled(enabled: Boolean) = update(settings.copy(enabled = enabled))

    fun selectProvider(kind: AiProviderKind) = update(settings.copy(provider = kind))

    fun selectLocalModel(id: String) = update(settings.copy(localModel = id))

    /** Stars [model] in the model list, or takes its star away. */
    fun toggleFavorite(model: String) {
        val favorites = settings.favorites
        // Favourites form a set, so each toggle adds or removes the model once; for example, {"a"}
        // toggled with "a" gives {}.
        update(settings.copy(favorites = if (model in favorites) favorites - model else favorites + model))
    }

    /**
     * Fetches the model list of the endpoint at [baseUrl] with [key] (the saved ones unless given),
     * into [models] or [modelsFailure]; [onDone] gets the failure, null when the list came.
     */
    fun refreshModels(
        baseUrl: String = settings.baseUrl,
        key: String = settings.apiKey,
        onDone: (AiFailure?) -> Unit = {},
    ) {
        // A new refresh cancels the one before it, so an older list cannot land after this one.
        modelsJob?.cancel()
        refreshingModels = true
        modelsFailure = null
        modelsJob = scope.launch {
            val failure = try {
                // The provider is always BYOK here, whatever provider is chosen. It uses the given
                // url and key, trimmed, with the saved model.
                val provider = providerFactory(AiEndpoint(AiProviderKind.BYOK, baseUrl.trim(), key.trim(), settings.model))
                try {
                    models = provider.listModels()
                } finally {
                    // The provider is closed even when listing fails, and a failure to close is
                    // ignored so it cannot replace the listing's result.
                    runCatching { provider.close() }
                }
                null
            } catch (e: CancellationException) {
                // Rethrown so a cancelled refresh ends without writing modelsFailure or
                // refreshingModels and without calling onDone.
                throw e
            } catch (e: AiException) {
                e.toFailure()
            } catch (_: Exception) {
                // Any other exception is reported as UNKNOWN rather than escaping into the scope.
                AiFailure.UNKNOWN
            }
            modelsFailure = failure
            refreshingModels = false
            onDone(failure)
        }
    }

    /** The command assistant of one terminal, on a host under [policy]. */
    fun terminalController(policy: AiPolicy): TerminalAiController = TerminalAiController(policy, this)

    /** Where the name of the language answers should come in is read, before each request. */
    fun setUiLanguageProvider(provider: () -> String) {
        language = provider
    }

    /** Reloads the settings (after the vault is unlocked). */
    fun refresh() {
        settings = settingsLoader()
    }

    /**
     * Drops what came from or went to a remote service this session, when the account's sync has
     * failed: the conversation, an answer on its way and the fetched model list; the settings are
     * read again, so a key that went with the account's data is no longer held.
     */
    fun clearCloud() {
        clearConversation()
        // The model job is cancelled before the list is emptied, so a refresh still in flight
        // cannot fill it again.
        modelsJob?.cancel()
        models = emptyList()
        modelsFailure = null
        refreshingModels = false
        settings = settingsLoader()
    }

    /** The endpoint requests go to now. */
    internal fun endpoint(): AiEndpoint = AiEndpoint(
        settings.provider, settings.baseUrl, settings.apiKey,
        if (settings.provider == AiProviderKind.DEVICE) settings.localModel else settings.model,
    )

    // Every system message ends with the language line, read at request time from the provider set
    // through setUiLanguageProvider, which defaults to English.
    internal fun systemMessage(prompt: String): AiMessage =
        AiMessage(AiRole.SYSTEM, prompt + "\n" + AiPrompts.language(language()))

    private fun update(next: AiSettings) {
        // The in-memory settings change first, then saver gets the same value; every setter goes
        // through here, so what is shown and what is saved stay alike.
        settings = next
        saver(next)
    }
}
