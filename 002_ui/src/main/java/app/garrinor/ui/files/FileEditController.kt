/*
 * Loads one text file of a FileContentBrowser for the editor and writes it back. open must run
 * first: until it finishes, loading blocks both edit and save. The text is changed to `\n` line
 * ends for editing and the file's own ending is recorded, and save puts that ending back. dirty
 * compares the live text with the last text read or saved.
 */
package app.garrinor.ui.files

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.garrinor.shared.files.FileBrowserException
import app.garrinor.shared.files.FileBrowserFailure
import app.garrinor.shared.files.FileContentBrowser
import app.garrinor.shared.files.FileItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Files larger than this open in no editor. */
internal const val MAX_EDIT_BYTES = 1L shl 20

/**
 * A text file of [browser] open for viewing or, unless [readOnly], editing. The text is held with
 * `\n` line ends and saved with the ending the file had. Saves go through [serializeWrite], which
 * keeps them one at a time; [onSaved] hears of each that landed.
 */
@Stable
class FileEditController(
    private val browser: FileContentBrowser,
    val item: FileItem,
    readOnly: Boolean,
    private val scope: CoroutineScope,
    private val onSaved: () -> Unit,
    private val serializeWrite: suspend (suspend () -> Unit) -> Unit,
) {
    var loading by mutableStateOf(true)
        private set
    var saving by mutableStateOf(false)
        private set
    var text by mutableStateOf("")
        private set
    private var savedText by mutableStateOf("")
    /**
     * Both sides start as "", so a fresh controller is clean until a load or an edit changes text.
     */
    val dirty: Boolean get() = text != savedText

    /** Why the last load or save failed, or null. */
    var failure: FileBrowserFailure? by mutableStateOf(null)
        private set

    /** The file is over [MAX_EDIT_BYTES] and was not loaded. */
    var tooLarge by mutableStateOf(false)
        private set
    var lineEnding by mutableStateOf(LineEnding.Lf)
        private set

    /** Asked for read-only, or nothing loaded to edit. */
    var readOnly by mutableStateOf(readOnly)
        private set

    /** Loads the file. */
    fun open(): Job = scope.launch {
        try {
            // The limit passed is one more than MAX_EDIT_BYTES (1 shl 20, or 1,048,576 bytes), so
            // a result longer than MAX_EDIT_BYTES marks the file too large.
            val bytes = browser.readFile(item.path, MAX_EDIT_BYTES + 1)
            if (bytes.size > MAX_EDIT_BYTES) {
                tooLarge = true
                readOnly = true
                return@launch
            }
            val raw = bytes.decodeToString()
            // One `\r\n` anywhere makes the whole file Crlf, and a lone `\r` makes it Cr. For
            // example "a\r\nb\nc" is Crlf: it edits as "a\nb\nc" and saves as "a\r\nb\r\nc".
            lineEnding = when {
                "\r\n" in raw -> LineEnding.Crlf
                '\r' in raw -> LineEnding.Cr
                else -> LineEnding.Lf
            }
            // `\r\n` is replaced before a lone `\r`, so each pair becomes one `\n` rather than
            // two.
            text = raw.replace("\r\n", "\n").replace('\r', '\n')
            savedText = text
        } catch (e: FileBrowserException) {
            failure = e.failure
            // After a failed load there is nothing to edit, so the file turns read-only.
            readOnly = true
        } finally {
            loading = false
        }
    }

    fun edit(newText: String) {
        if (!readOnly && !loading) text = newText
    }

    /** Writes the text back; a failure leaves it unsaved with [failure] set. */
    fun save(): Job = scope.launch {
        // A save asked for while one is running is dropped here, not queued; serializeWrite keeps
        // the saves that do start one at a time.
        if (readOnly || loading || saving) return@launch
        // The text is captured now, so edits typed during the write keep dirty true, because
        // savedText becomes only this snapshot.
        val content = text
        val ending = when (lineEnding) {
            LineEnding.Lf -> "\n"
            LineEnding.Crlf -> "\r\n"
            LineEnding.Cr -> "\r"
        }
        saving = true
        failure = null
        try {
            serializeWrite { browser.writeFile(item.path, content.replace("\n", ending).encodeToByteArray()) }
            savedText = content
            onSaved()
        } catch (e: FileBrowserException) {
            failure = e.failure
        } finally {
            saving = false
        }
    }
}
