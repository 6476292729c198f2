package app.garrinor.ui.runbook

import androidx.compose.runtime.Immutable

/**
 * A named category of runbooks for display, each runbook wrapped in a stable [RunbookEntry].
 */
@Immutable
internal data class RunbookCategory(val name: String, val runbooks: List<RunbookEntry>)
