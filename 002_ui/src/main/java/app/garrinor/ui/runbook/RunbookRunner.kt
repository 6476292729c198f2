package app.garrinor.ui.runbook

private const val MILLIS_PER_MINUTE = 60_000L

/** Молчание шага дольше двух минут — повод предупредить, что он мог зависнуть. */
private const val SILENT_STEP_MS = 2 * MILLIS_PER_MINUTE

/** Переводит ошибку передачи в причину сбоя шага. */
private fun failureOf(error: Throwable): RunbookStepFailure =
    if (error is NoSftpChannelException) {
        RunbookStepFailure.NoSftpChannel
    } else {
        // Uses the class name when there is no message, or an empty string if the class has no
        // simple name.
        RunbookStepFailure.Transfer(error.message ?: error::class.simpleName.orEmpty())
    }
