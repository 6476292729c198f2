/*
 * Lists the kinds of failed AI request the UI can report, with UNKNOWN for anything else.
 */
package app.garrinor.ui.ai

/** A failed AI request as the UI tells it: an [app.garrinor.shared.ai.AiException.Kind], or [UNKNOWN]. */
enum class AiFailure {
    UNAUTHORIZED,
    RATE_LIMITED,
    NETWORK,
    INVALID_REQUEST,
    PROTOCOL,
    ENGINE_CRASHED,
    UNKNOWN,
}
