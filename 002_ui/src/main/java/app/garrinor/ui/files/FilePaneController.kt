package app.garrinor.ui.files

import app.garrinor.shared.files.FileItem
import app.garrinor.shared.files.FileItemType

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
