// Stand-in for an on-device AI engine (a local model runtime and its model downloads), which can't
// be had here: a "model" is a small file in a folder, installed by writing it, and the engine
// works each reply out of the prompt with StandInReplies.
package app.garrinor.stubs.ai

import app.garrinor.shared.ai.AiChatDelta
import app.garrinor.shared.ai.AiChatRequest
import app.garrinor.shared.ai.AiException
import app.garrinor.shared.ai.AiProvider
import app.garrinor.shared.ai.LocalAiEngine
import app.garrinor.shared.ai.LocalModel
import app.garrinor.shared.ai.LocalModelsController
import app.garrinor.shared.io.PrivateConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.nio.file.Files
import java.nio.file.Path

/** The engine, its models kept in [dir]; [catalogue] is what can be installed. */
class StandInLocalAi(
    private val dir: Path = PrivateConfig.dataDir().resolve("local-ai"),
    val catalogue: List<String> = listOf("standin-device-mini"),
) : LocalAiEngine {
    override fun installed(model: String): Boolean = model in catalogue && Files.isRegularFile(dir.resolve(model))

    override fun modelsController(scope: CoroutineScope): LocalModelsController = Models(scope)

    override fun provider(model: String): AiProvider = object : AiProvider {
        override fun chat(request: AiChatRequest): Flow<AiChatDelta> = flow {
            if (!installed(model)) throw AiException(AiException.Kind.ENGINE_CRASHED, "model $model is not on this device")
            StandInReplies.chunks(StandInReplies.reply(request.messages)).forEach { emit(AiChatDelta(it)) }
        }

        override suspend fun listModels(): List<String> = catalogue.filter(::installed)
    }

    private inner class Models(private val scope: CoroutineScope) : LocalModelsController {
        private val state = MutableStateFlow(list())
        override val models: StateFlow<List<LocalModel>> = state

        private fun list() = catalogue.map { LocalModel(it, installed(it)) }

        override fun install(id: String) {
            if (id !in catalogue) return
            state.update { all -> all.map { if (it.id == id) it.copy(installing = true) else it } }
            scope.launch(Dispatchers.IO) {
                try {
                    // The stand-in model file holds only its own name.
                    Files.createDirectories(dir)
                    PrivateConfig.writePrivateFile(dir.resolve(id), id.encodeToByteArray())
                } finally {
                    state.value = list()
                }
            }
        }

        override fun remove(id: String) {
            Files.deleteIfExists(dir.resolve(id))
            state.value = list()
        }
    }
}
