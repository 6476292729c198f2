package app.garrinor.ui.ai

import app.garrinor.shared.ai.AiRoute

/**
 * Feedback from the AI assistant, one variant per kind of outcome.
 */
sealed interface AiNotice {
    /**
     * Adding a variant breaks every exhaustive when over AiNotice until handled.
     */
    data class Error(val failure: AiFailure) : AiNotice

    data class Blocked(val reason: AiRoute.Reason) : AiNotice

    data class Ask(val question: String) : AiNotice

    data object Rejected : AiNotice

    data object NoAnswer : AiNotice
}
