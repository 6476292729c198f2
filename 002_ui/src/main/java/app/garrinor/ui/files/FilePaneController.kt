package app.garrinor.ui.files

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.garrinor.shared.files.FileBrowserException
import app.garrinor.shared.files.FileContentBrowser
import app.garrinor.shared.files.FileItem
import app.garrinor.shared.files.FileItemType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One pane of the file browser over [browser]: the folder at [path], its listing, the cursor and
 * the selection (both by path), as Compose state. [usingMock] marks a demo pane that is never
 * reloaded from a real file system.
 */
@Stable
class FilePaneController(
    val browser: FileContentBrowser,
    private val scope: CoroutineScope,
    val usingMock: Boolean = false,
) {
    /** The listed folder; empty until the first listing lands. */
    var path: String by mutableStateOf("")
        private set
    // Set through setState, whose JVM name a private setter would take.
    private var listing: FilePaneState by mutableStateOf(FilePaneState.Loading)
    val state: FilePaneState get() = listing
    var cursor: String? by mutableStateOf(null)
        private set
    var selection: Set<String> by mutableStateOf(emptySet())
        private set

    /** Shows only names holding this text, in any case. */
    var nameFilter: String by mutableStateOf("")

    /** Shows names that start with a dot. */
    var showHidden: Boolean by mutableStateOf(true)

    /** Hears a double click on an entry that is not a folder. */
    var onOpenFile: (FileItem) -> Unit = {}

    // The selection when the current rubber band began, and the anchor it began at.
    private var bandBase: Set<String> = emptySet()
    private var bandAnchor: String? = null
    private var bandResult: Set<String>? = null

    /** The listing of [path], unsafe names left out, sorted; a failure as its state. */
    suspend fun loadState(path: String): FilePaneState =
        try {
            FilePaneState.Loaded(browser.list(path).filterNot { it.name.isUnsafeListingName() }.sortedForPane())
        } catch (e: FileBrowserException) {
            FilePaneState.Error(e.failure)
        }

    /** Shows [loaded] as the folder [path], with the cursor on its first entry and nothing selected. */
    fun commit(path: String, loaded: FilePaneState.Loaded) {
        this.path = path
        listing = loaded
        selection = emptySet()
        cursor = loadedEntries().firstOrNull()?.path
    }

    /** Shows [next] without changing the folder. */
    fun setState(next: FilePaneState) {
        listing = next
    }

    /** Lists the folder again, keeping the cursor and the selection where their entries remain. */
    suspend fun reload() {
        val dir = path
        val next = loadState(dir)
        // A navigation that landed meanwhile wins.
        if (dir != path) return
        listing = next
        if (next !is FilePaneState.Loaded) return
        val present = next.entries.mapTo(hashSetOf()) { it.path }
        selection = selection.filterTo(linkedSetOf()) { it in present }
        if (cursor !in present) cursor = loadedEntries().firstOrNull()?.path
    }

    /** [reload] without waiting for it. */
    fun reloadNow(): Job = scope.launch { reload() }

    /** The entries shown: hidden names and the name filter applied. */
    fun loadedEntries(): List<FileItem> =
        (state as? FilePaneState.Loaded)?.entries.orEmpty().filter {
            (showHidden || !it.name.startsWith('.')) && (nameFilter.isEmpty() || it.name.contains(nameFilter, ignoreCase = true))
        }

    /** Every name in the folder, shown or not. */
    fun currentEntryNames(): Set<String> =
        (state as? FilePaneState.Loaded)?.entries.orEmpty().mapTo(hashSetOf()) { it.name }

    fun setCursor(item: FileItem) {
        cursor = item.path
    }

    /** Moves the cursor [delta] rows through the shown entries. */
    fun moveCursor(delta: Int) {
        val shown = loadedEntries()
        if (shown.isEmpty()) return
        val at = shown.indexOfFirst { it.path == cursor }
        cursor = shown[(if (at < 0) 0 else at + delta).coerceIn(0, shown.lastIndex)].path
    }

    fun toggleSelected(item: FileItem) {
        selection = if (item.path in selection) selection - item.path else selection + item.path
    }

    /**
     * Selects ([select]) or deselects every shown entry from [anchor] to [to], on top of the
     * selection the band began with, so a band that shrinks gives back what it passed.
     */
    fun rubberBandTo(anchor: FileItem, to: FileItem, select: Boolean) {
        // A new band: another anchor, or the selection changed since the last band step.
        if (anchor.path != bandAnchor || selection != bandResult) {
            bandAnchor = anchor.path
            bandBase = selection
        }
        val shown = loadedEntries()
        val from = shown.indexOfFirst { it.path == anchor.path }
        val until = shown.indexOfFirst { it.path == to.path }
        if (from < 0 || until < 0) return
        val band = shown.subList(minOf(from, until), maxOf(from, until) + 1).map { it.path }
        selection = if (select) bandBase + band else bandBase - band.toSet()
        bandResult = selection
        cursor = to.path
    }

    /** The selected entries in listing order, or the one under the cursor when none is. */
    fun selectedItems(): List<FileItem> {
        val entries = (state as? FilePaneState.Loaded)?.entries.orEmpty()
        if (selection.isNotEmpty()) return entries.filter { it.path in selection }
        return loadedEntries().filter { it.path == cursor }
    }

    fun clearSelection() {
        selection = emptySet()
    }

    /** Enters a folder (or a link that lists as one); any other entry goes to [onOpenFile]. */
    fun open(item: FileItem) {
        when (item.type) {
            FileItemType.Directory -> navigate { goToPath(item.path) }
            FileItemType.Symlink -> navigate {
                val target = browser.realpath(item.path)
                val listed = loadState(target)
                if (listed is FilePaneState.Loaded) commit(target, listed) else onOpenFile(item)
            }
            else -> onOpenFile(item)
        }
    }

    /** Goes to the folder holding this one, with the cursor on the folder left. */
    fun goUp() {
        val from = path
        navigate {
            goToPath(parentPath(from))
            loadedEntries().firstOrNull { it.path == from }?.let(::setCursor)
        }
    }

    /** Runs a navigation; a path that can't be resolved shows as the pane's failure. */
    fun navigate(block: suspend FilePaneController.() -> Unit): Job =
        scope.launch {
            try {
                block()
            } catch (e: FileBrowserException) {
                listing = FilePaneState.Error(e.failure)
            }
        }

    /** Deletes [item]; throws [FileBrowserException] when it can't. */
    suspend fun remove(item: FileItem) = browser.delete(item)

    /** Renames [item] to [newName] in this folder, then lists it with the cursor on the new name. */
    suspend fun rename(item: FileItem, newName: String) {
        val target = childPath(path, newName)
        browser.rename(childPath(path, item.name), target)
        reload()
        loadedEntries().firstOrNull { it.path == target }?.let(::setCursor)
    }
}

/**
 * Whether a typed path is absolute: POSIX (`/…`), UNC (`\\…`) or a Windows drive path (`C:…`).
 * Anything else is resolved against the current directory by the callers.
 */
internal fun isAbsolutePathInput(input: String): Boolean =
    when {
        // POSIX absolute paths start with a single slash.
        input.startsWith("/") -> true
        input.startsWith("\\\\") -> true        // UNC (`\\host\share`)
        // Any letter followed by a colon counts, so both `C:` and `C:foo` are treated as absolute.
        input.length >= 2 && input[0].isLetter() && input[1] == ':' -> true
        else -> false
    }

/**
 * Collapse `.` and `..` segments of an absolute POSIX path (`/a/../b` → `/b`). Paths that are not
 * absolute or contain no `.` at all are returned unchanged.
 */
internal fun collapseDotSegments(path: String): String {
    // Relative or dot-free input skips the split, so its slashes stay exactly as typed.
    if (!path.startsWith("/") || !path.contains('.')) return path
    val out = ArrayDeque<String>()
    for (segment in path.split('/')) {
        // `..` at the root removes nothing, so `/..` and `/a/../..` both become `/`.
        when (segment) {
            "", "." -> Unit
            ".." -> out.removeLastOrNull()
            else -> out.addLast(segment)
        }
    }
    // Empty segments were dropped too, so `/a//./b/` becomes `/a/b`, and an emptied deque gives
    // `/`.
    return "/" + out.joinToString("/")
}

/** Directories first, then case-insensitive by name. */
internal fun List<FileItem>.sortedForPane(): List<FileItem> =
    sortedWith(
        compareBy(
            { if (it.type == FileItemType.Directory) 0 else 1 },
            { it.name.lowercase() },
        ),
    )
