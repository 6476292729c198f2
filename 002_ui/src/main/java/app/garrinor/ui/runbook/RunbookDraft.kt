package app.garrinor.ui.runbook

import app.garrinor.shared.runbook.RunbookPolicy
import app.garrinor.shared.runbook.RunbookStep

/**
 * The editable projection of a runbook form: every input it manipulates. [id] is null for a runbook not yet saved.
 */
internal data class RunbookDraft(
    val id: String? = null,
    val label: String,
    val description: String = "",
    val steps: List<RunbookStep> = emptyList(),
    val tags: List<String> = emptyList(),
    val policy: RunbookPolicy = RunbookPolicy(),
    val group: String? = null,
)
