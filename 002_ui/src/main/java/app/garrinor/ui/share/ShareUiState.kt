package app.garrinor.ui.share

/**
 * State of host share session.
 */
sealed interface ShareUiState {
    /** Not sharing. */
    data object Off : ShareUiState

    /** Share is starting. */
    data object Starting : ShareUiState

    /** Live share active. */
    data class Live(
        val teamId: String,
        val teamName: String,
        val shareId: String,
        /** Active viewer count. */
        val viewers: Int,
        /** Viewer account identifiers. */
        val viewerAccounts: List<String> = emptyList(),
        /** Whether this share will accept remote viewer keystrokes. */
        val inputAllowed: Boolean,
        /** Manual lock currently active. */
        val inputLocked: Boolean,
        /** Who's actively typing right now. Null = nobody. */
        val typingBy: String? = null,
        /** A guest is waiting for control. */
        val controlRequestPending: Boolean = false,
        val controlRequestBy: String? = null,
    ) : ShareUiState

    /** Share failed, with the reason. */
    data class Failed(val reason: ShareFailure) : ShareUiState
}
