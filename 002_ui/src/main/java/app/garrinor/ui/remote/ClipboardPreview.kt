package app.garrinor.ui.remote

import androidx.compose.runtime.Immutable

/** The [drawn] preview of a guest clipboard — what the flyout paints.
 * [blank] — the clipboard has nothing to show.
 * [whole] — the preview is the entire clipboard, not only its head. */
@Immutable
internal class ClipboardPreview(
    val drawn: String,
    val blank: Boolean,
    val whole: Boolean,
)
