package app.garrinor.ui.sftp

import app.garrinor.ui.design.untrustedLabel

private const val DOWNLOAD_FALLBACK_NAME = "download"

/**
 * Reduce a remote filename to a safe basename for a local destination: keep the last `/`/`\` segment,
 * pass it through [untrustedLabel], strip leading dots, and fall back to a fixed name if nothing
 * but blanks remains.
 */
fun safeDownloadName(raw: String): String {
    // Both separators are split, so "a/b\c.txt" reduces to "c.txt".
    val base = raw.substringAfterLast('/').substringAfterLast('\\')
    // Leading dots are stripped after labelling, so the result never starts with a dot.
    val cleaned = untrustedLabel(base).trimStart('.')
    return cleaned.ifBlank { DOWNLOAD_FALLBACK_NAME }
}
