package app.garrinor.ui.runbook

import androidx.compose.runtime.Stable

import app.garrinor.shared.runbook.Runbook
import app.garrinor.shared.runbook.RunbookScript

/** Запрос на запуск runbook'а: прогнать [script] из [runbook] на [target]. */
@Stable
class RunbookStartRequest(
    val runbook: Runbook,
    val script: RunbookScript,
    val target: RunbookTarget,
    val recording: Boolean,
)
