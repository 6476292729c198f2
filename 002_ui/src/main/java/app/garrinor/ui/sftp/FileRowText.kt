package app.garrinor.ui.sftp

import app.garrinor.shared.files.FileItemType
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale

/** The symbol of a row: folders and links by type, files by their extension. */
fun sftpFileIcon(name: String, type: FileItemType): String =
    when (type) {
        FileItemType.Directory -> "folder"
        FileItemType.Symlink -> "link"
        FileItemType.Other -> "help_outline"
        FileItemType.File -> when (name.substringAfterLast('.', "").lowercase()) {
            "png", "jpg", "jpeg", "gif", "webp", "svg", "bmp" -> "image"
            "zip", "gz", "tgz", "xz", "bz2", "zst", "7z", "rar", "tar" -> "archive"
            "mp4", "mkv", "mov", "avi", "webm" -> "movie"
            "mp3", "flac", "wav", "ogg", "m4a" -> "audiotrack"
            "sh", "py", "js", "ts", "kt", "java", "c", "h", "go", "rs", "rb", "php" -> "code"
            "txt", "md", "log", "conf", "cfg", "ini", "yml", "yaml", "json", "xml", "toml", "csv" -> "description"
            else -> "insert_drive_file"
        }
    }

/** `ls`-style mode text (`drwxr-xr-x`), or null when the file system gave no permissions. */
fun permissionsText(type: FileItemType, permissions: Int?): String? {
    if (permissions == null) return null
    val kind = when (type) {
        FileItemType.Directory -> 'd'
        FileItemType.Symlink -> 'l'
        else -> '-'
    }
    val bits = "rwxrwxrwx".mapIndexed { i, c -> if (permissions and (1 shl (8 - i)) != 0) c else '-' }.joinToString("")
    return kind + bits
}

/** The parts of a modification date as `ls` shows them: the time within half a year, else the year. */
fun fileDateParts(epochSeconds: Long, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): FileDateParts {
    val at = ZonedDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), zone)
    val age = now.epochSecond - epochSeconds
    return if (age in -3600 until RECENT_SECONDS) {
        FileDateParts.Recent(at.monthValue, at.dayOfMonth, "%02d:%02d".format(at.hour, at.minute))
    } else {
        FileDateParts.Old(at.monthValue, at.dayOfMonth, at.year)
    }
}

/** A modification date for the row (`Mar 5 14:03`, `Mar 5 2021`); empty when unknown. */
fun fileDateText(epochSeconds: Long?): String {
    if (epochSeconds == null) return ""
    val parts = fileDateParts(epochSeconds)
    fun month(m: Int) = java.time.Month.of(m).getDisplayName(TextStyle.SHORT, Locale.getDefault())
    return when (parts) {
        is FileDateParts.Recent -> "${month(parts.month)} ${parts.day} ${parts.time}"
        is FileDateParts.Old -> "${month(parts.month)} ${parts.day} ${parts.year}"
    }
}

/** [bytes] in the largest unit that keeps a whole part of at least 1, with tenths above bytes. */
fun sizeParts(bytes: Long): SizeParts {
    var unit = 0
    var value = bytes.coerceAtLeast(0).toDouble()
    while (value >= 1024 && unit < SizeUnit.entries.lastIndex) {
        value /= 1024
        unit++
    }
    val tenthsTotal = (value * 10).toLong()
    return SizeParts(SizeUnit.entries[unit], (tenthsTotal / 10).toInt(), if (unit == 0) 0 else (tenthsTotal % 10).toInt())
}

/** A size for rows and the queue: `512 B`, `1.5 KB`. */
fun humanSize(bytes: Long): String {
    val parts = sizeParts(bytes)
    return if (parts.unit == SizeUnit.Bytes) "${parts.whole} B" else "${parts.whole}.${parts.tenths} ${parts.unit.name}"
}

/** Percent of [total] that [done] makes, or null when the total is unknown. */
fun transferPercent(done: Long, total: Long): Int? =
    if (total <= 0) null else (done * 100 / total).coerceIn(0, 100).toInt()

/** Bytes per second, or null until enough time passed to tell. */
fun transferSpeed(bytes: Long, elapsedMillis: Long): Long? =
    if (elapsedMillis < MIN_SPEED_MILLIS || bytes <= 0) null else bytes * 1000 / elapsedMillis

private const val RECENT_SECONDS = 183L * 24 * 3600
private const val MIN_SPEED_MILLIS = 500L
