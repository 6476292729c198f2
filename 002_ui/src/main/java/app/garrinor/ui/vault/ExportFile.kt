package app.garrinor.ui.vault

import java.util.concurrent.CancellationException

/**
 * [exportTextFile] behind [guardedExport]: failure is an outcome, not an
 * exception.
 */
suspend fun exportFileGuarded(suggestedName: String, content: String): ExportOutcome =
    guardedExport { exportTextFile(suggestedName, content) }

/**
 * Runs [write], turning any failure into [ExportOutcome.Failed]. Cancellation
 * is still rethrown so the calling coroutine can unwind.
 */
suspend fun guardedExport(write: suspend () -> ExportOutcome): ExportOutcome =
    runCatching { write() }.getOrElse {
        // runCatching also catches the CancellationException of a cancelled coroutine; turning it
        // into Failed would let a cancelled caller carry on and report an error.
        if (it is CancellationException) throw it
        ExportOutcome.Failed
    }
