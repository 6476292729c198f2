/*
 * Names the two ways a start-recording request can end and maps each to its localized notice
 * through Compose resources. The when has no else branch, so adding an outcome will not compile
 * until it has a string here.
 */
package app.garrinor.ui.terminal

import androidx.compose.runtime.Composable
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.term_record_not_live
import app.garrinor.ui.generated.resources.term_record_started
import org.jetbrains.compose.resources.stringResource

/** How a request to start recording a terminal ended. */
enum class RecordingOutcome { Started, NotLive }

/** The notice text for [outcome]. */
@Composable
fun recordingOutcomeMessage(outcome: RecordingOutcome): String = stringResource(
    when (outcome) {
        RecordingOutcome.Started -> Res.string.term_record_started
        RecordingOutcome.NotLive -> Res.string.term_record_not_live
    },
)
