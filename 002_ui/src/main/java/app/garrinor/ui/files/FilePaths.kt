/*
 * Builds and splits paths for both panes, handling `/` paths as well as Windows drive and UNC
 * paths. It also checks names that came from a listing and cleans them for display.
 */
package app.garrinor.ui.files

import app.garrinor.ui.design.untrustedLabel

/**
 * [name] inside the folder [dir]. A Windows folder (backslashes only) keeps its separator; any
 * other takes `/`.
 */
internal fun childPath(dir: String, name: String): String =
    when {
        // Examples: ("", "x") gives "x"; ("/home/", "x") gives "/home/x"; ("C:\Users", "x") gives
        // "C:\Users\x"; ("/home", "x") gives "/home/x".
        dir.isEmpty() -> name
        dir.endsWith('/') || dir.endsWith('\\') -> dir + name
        '\\' in dir && '/' !in dir -> "$dir\\$name"
        else -> "$dir/$name"
    }

/**
 * The folder holding [path]; a root (`/`, `C:\`, `\\host\share`) is its own parent.
 */
internal fun parentPath(path: String): String {
    val trimmed = path.trimEnd('/', '\\')
    // A path of separators alone, or empty: "/" gives "/", and "" gives "/".
    if (trimmed.isEmpty()) return path.take(1).ifEmpty { "/" }
    val cut = trimmed.lastIndexOfAny(charArrayOf('/', '\\'))
    return when {
        // `C:` alone or `C:\a`: the drive's root.
        cut < 0 -> if (trimmed.length == 2 && trimmed[1] == ':') "$trimmed\\" else path
        // "/a" gives "/".
        cut == 0 -> trimmed.substring(0, 1)
        // A UNC share has at most three backslashes: "\\host\share" is its own parent, and
        // "\\host\share\d" gives "\\host\share".
        trimmed.startsWith("\\\\") && trimmed.count { it == '\\' } <= 3 -> trimmed
        // "C:\a" gives "C:\", keeping the backslash after the drive.
        trimmed[cut - 1] == ':' -> trimmed.substring(0, cut + 1)
        else -> trimmed.substring(0, cut)
    }
}

/**
 * Whether a listed name can't be taken as one entry of its folder: empty, `.`, `..`, or holding a
 * separator or NUL. A server could send such a name to reach outside the folder.
 */
internal fun String.isUnsafeListingName(): Boolean =
    isEmpty() || this == "." || this == ".." || any { it == '/' || it == '\\' || it == '\u0000' }

/** A listed file name as the pane shows it: control and format characters dropped. */
fun fileDisplayName(name: String): String = untrustedLabel(name).ifEmpty { "?" }

/** The name of a transfer as the queue shows and speaks it. */
fun transferDisplayName(name: String): String = fileDisplayName(name)
