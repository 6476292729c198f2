package app.garrinor.shared.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** The on-device engine ([AiProviderKind.DEVICE]) and its models. */
interface LocalAiEngine {
    /** Whether [model] is on this device, ready to run. */
    fun installed(model: String): Boolean

    /** The model manager, its downloads run on [scope]. */
    fun modelsController(scope: CoroutineScope): LocalModelsController

    /** A provider that runs [model] here. */
    fun provider(model: String): AiProvider
}

/** One on-device model: [installing] while it is being fetched. */
data class LocalModel(val id: String, val installed: Boolean, val installing: Boolean = false)

/** Lists, fetches and removes on-device models. */
interface LocalModelsController {
    val models: StateFlow<List<LocalModel>>

    fun install(id: String)

    fun remove(id: String)
}
