/*
 * Reads and writes asciicast v2 recordings: parseAsciicast turns a header line plus one event
 * array per line into an Asciicast, and AsciicastRecorder builds the same text from timed output
 * and resize calls. The recorder holds back the bytes of a UTF-8 sequence split between output
 * chunks, found by incompleteTail, so every output event carries whole characters. finish may be
 * called at any point and returns everything recorded so far.
 */
package app.garrinor.shared.terminal

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A terminal recording in asciicast v2: the initial size, an optional title and the events. */
data class Asciicast(
    val width: Int,
    val height: Int,
    val title: String?,
    val events: List<AsciicastEvent>,
)

/**
 * One event, [time] seconds after the start: [type] "o" (output), "i" (input), "r" (a resize,
 * [data] is "COLSxROWS") or "m" (a marker).
 */
data class AsciicastEvent(val time: Double, val type: String, val data: String)

/**
 * Parses an asciicast v2 file: a header object with `"version": 2`, then one `[time, type, data]`
 * array a line. Null when [text] is not such a file or any event line is malformed.
 */
fun parseAsciicast(text: String): Asciicast? = runCatching {
    /**
     * Blank lines are skipped, so the header is the first non-blank line.
     */
    val lines = text.lineSequence().filter { it.isNotBlank() }.iterator()
    if (!lines.hasNext()) return null
    val header = Json.parseToJsonElement(lines.next()).jsonObject
    /**
     * A missing version, or any version other than 2, gives null; a non-numeric one throws, and
     * runCatching turns that into null too.
     */
    if (header["version"]?.jsonPrimitive?.int != 2) return null
    val events = mutableListOf<AsciicastEvent>()
    for (line in lines) {
        val item = Json.parseToJsonElement(line).jsonArray
        if (item.size < 3) return null
        val type = item[1].jsonPrimitive.takeIf { it.isString } ?: return null
        val data = item[2].jsonPrimitive.takeIf { it.isString } ?: return null
        events += AsciicastEvent(item[0].jsonPrimitive.double, type.content, data.content)
    }
    /**
     * A missing width or height makes getValue throw, which also ends in null; a title that is not
     * a string is left out.
     */
    Asciicast(
        width = header.getValue("width").jsonPrimitive.int,
        height = header.getValue("height").jsonPrimitive.int,
        title = (header["title"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
        events = events,
    )
}.getOrNull()

/**
 * Records a session as asciicast v2 text: feed it the output as it arrives and the resizes, then
 * take the file from [finish]. Times are epoch milliseconds.
 */
class AsciicastRecorder(
    private val title: String?,
    private val startedAtMillis: Long,
    private val columns: Int,
    private val rows: Int,
) {
    private val events = StringBuilder()

    // The start of a UTF-8 sequence the last chunk cut off, kept for the next chunk.
    private var pending = ByteArray(0)

    fun output(atMillis: Long, bytes: ByteArray) {
        val all = pending + bytes
        // Example: a chunk ending in E2 82, the first two bytes of a three-byte character, keeps
        // those two in pending and records the rest; a next chunk starting with AC completes the
        // character.
        val complete = all.size - incompleteTail(all)
        pending = all.copyOfRange(complete, all.size)
        if (complete > 0) event(atMillis, "o", String(all, 0, complete, Charsets.UTF_8))
    }

    fun resize(atMillis: Long, columns: Int, rows: Int) = event(atMillis, "r", "${columns}x$rows")

    /** The whole cast. A UTF-8 sequence still cut off at the end is dropped. */
    fun finish(): String {
        val header = buildJsonObject {
            put("version", 2)
            put("width", columns)
            put("height", rows)
            // The header timestamp is in whole seconds.
            put("timestamp", startedAtMillis / 1000)
            if (title != null) put("title", title)
        }
        // Each event already ends in a newline, so the text is the header line followed by one
        // line per event.
        return "$header\n$events"
    }

    private fun event(atMillis: Long, type: String, data: String) {
        // Whole milliseconds keep the times short and out of exponent notation.
        val time = (atMillis - startedAtMillis).coerceAtLeast(0) / 1000.0
        // Times before the start count as 0; an event 1500 ms after the start is written as 1.5.
        events.append(buildJsonArray { add(JsonPrimitive(time)); add(JsonPrimitive(type)); add(JsonPrimitive(data)) })
        events.append('\n')
    }
}

/** How many bytes at the end of [bytes] start a UTF-8 sequence that is not complete yet. */
private fun incompleteTail(bytes: ByteArray): Int {
    // Walks back at most three bytes over continuation bytes to a lead byte and compares the
    // length it announces with the bytes present. Example: ...E2 82 finds E2 two bytes back
    // announcing 3, so 2 is returned; ...E2 82 AC is complete and gives 0.
    for (back in 1..minOf(3, bytes.size)) {
        val b = bytes[bytes.size - back].toInt() and 0xFF
        if (b and 0xC0 == 0x80) continue
        val length = when {
            b >= 0xF0 -> 4
            b >= 0xE0 -> 3
            b >= 0xC0 -> 2
            else -> 1
        }
        return if (length > back) back else 0
    }
    return 0
}
