/*
 * Chooses the AI provider for an endpoint and flags plain-http endpoints that leave the device.
 * The factory is a lambda over localAi, so each call builds a provider for the endpoint it is
 * given.
 */
package app.garrinor.ui.ai

import app.garrinor.shared.ai.AiEndpoint
import app.garrinor.shared.ai.AiException
import app.garrinor.shared.ai.AiProvider
import app.garrinor.shared.ai.AiProviderKind
import app.garrinor.shared.ai.LocalAiEngine
import app.garrinor.shared.ai.OpenAiCompatibleProvider
import java.net.InetAddress
import java.net.URI

/** Makes the provider of an endpoint: [localAi] for the on-device one, else the OpenAI-compatible HTTP one. */
fun aiProviderFactory(localAi: LocalAiEngine?): (AiEndpoint) -> AiProvider = { endpoint ->
    when (endpoint.kind) {
        AiProviderKind.DEVICE -> localAi?.provider(endpoint.requestModel)
            ?: throw AiException(AiException.Kind.ENGINE_CRASHED, "no on-device engine")
        AiProviderKind.BYOK -> OpenAiCompatibleProvider(endpoint)
    }
}

/** Whether [url] is plain http to another machine, so the key and the chat cross the network unencrypted. */
fun isInsecureAiEndpoint(url: String): Boolean {
    // A URL that does not parse, is not http or has no host counts as not insecure.
    val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
    if (!uri.scheme.equals("http", ignoreCase = true)) return false
    val host = uri.host?.removePrefix("[")?.removeSuffix("]") ?: return false
    if (host.equals("localhost", ignoreCase = true)) return false
    // Only literal addresses are checked, so no name is looked up while typing.
    val literal = host.all { it.isDigit() || it == '.' } || ':' in host
    return !(literal && runCatching { InetAddress.getByName(host).isLoopbackAddress }.getOrDefault(false))
}
