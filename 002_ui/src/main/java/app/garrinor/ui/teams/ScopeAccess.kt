package app.garrinor.ui.teams

/**
 * Whether and how the current account holds access to a team record.
 */
sealed interface ScopeAccess {
    /** Access is known; [accounts] are who can read the scope. */
    data class Known(val accounts: Set<String>) : ScopeAccess

    /** Access could not be determined. */
    data object Unavailable : ScopeAccess

    /** Access is still being determined. */
    data object Loading : ScopeAccess
}
