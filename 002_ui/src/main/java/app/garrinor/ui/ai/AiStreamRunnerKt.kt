@file:JvmName("AiStreamRunnerKt")

package app.garrinor.ui.ai

import app.garrinor.shared.ai.AiException

/**
 * The when has no else branch, so a new Kind without a mapping here fails to compile.
 */
internal fun AiException.toFailure(): AiFailure = when (kind) {
    AiException.Kind.UNAUTHORIZED -> AiFailure.UNAUTHORIZED
    AiException.Kind.RATE_LIMITED -> AiFailure.RATE_LIMITED
    AiException.Kind.NETWORK -> AiFailure.NETWORK
    AiException.Kind.INVALID_REQUEST -> AiFailure.INVALID_REQUEST
    AiException.Kind.PROTOCOL -> AiFailure.PROTOCOL
    AiException.Kind.ENGINE_CRASHED -> AiFailure.ENGINE_CRASHED
}
