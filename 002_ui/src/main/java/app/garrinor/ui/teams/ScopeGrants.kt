package app.garrinor.ui.teams

/**
 * Who the scope rosters currently grant to, keyed by scope. [complete] is false
 * when the grants could not be read for every scope.
 */
data class ScopeGrants(val byScope: Map<String, Set<String>>, val complete: Boolean)
