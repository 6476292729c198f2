package app.garrinor.ui.remote

import androidx.compose.runtime.Immutable

/**
 * The flyout's clipboard actions, held as one handle:
 *  - [failed] — the last remote copy failed;
 *  - [copyHere] — write the given guest clipboard text to the local clipboard;
 *  - [sendMine] — send the local clipboard to the guest.
 */
@Immutable
class ClipboardActions(
    val failed: Boolean,
    val copyHere: (String) -> Unit,
    val sendMine: () -> Unit,
)
