package app.garrinor.ui.share

import app.garrinor.shared.share.ShareFrame
import app.garrinor.shared.terminal.TerminalState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** What the share domain needs from a live terminal session. */
class ShareSource(
    val output: Flow<ByteArray>,
    val toShell: suspend (ByteArray) -> Unit,
    val geometry: () -> ShareFrame.Resize,
    val sessionState: StateFlow<TerminalState>,
)
