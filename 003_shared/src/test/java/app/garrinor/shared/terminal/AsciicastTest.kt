/*
 * Tests the asciicast v2 recorder and parser as a round trip. The recorder takes times in
 * milliseconds since the epoch and writes event times as seconds after the start, so 100 ms gives
 * 0.1 and 250 ms gives 0.25. A character cut inside its UTF-8 bytes is held back until its last
 * byte arrives, then emitted whole.
 */
package app.garrinor.shared.terminal

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AsciicastTest {
    @Test
    fun `a recording parses back, a UTF-8 character split over two outputs included`() {
        val start = 1_700_000_000_000L
        val recorder = AsciicastRecorder("demo", start, 80, 24)
        val bytes = "héllo ✓".encodeToByteArray()
        // The cut falls inside the three bytes of the check mark.
        recorder.output(start + 100, bytes.copyOfRange(0, bytes.size - 1))
        recorder.output(start + 250, bytes.copyOfRange(bytes.size - 1, bytes.size))
        recorder.resize(start + 500, 100, 30)
        val text = recorder.finish()

        // The header's timestamp is the start in whole seconds: 1_700_000_000_000 ms gives
        // 1700000000.
        assertTrue(text.lines().first().contains("\"timestamp\":1700000000"))
        val expected = Asciicast(
            80, 24, "demo",
            listOf(
                AsciicastEvent(0.1, "o", "héllo "),
                AsciicastEvent(0.25, "o", "✓"),
                AsciicastEvent(0.5, "r", "100x30"),
            ),
        )
        // Blank lines between events are skipped.
        assertEquals(expected, parseAsciicast(text.replace("\n", "\n\n")))
    }

    @Test
    fun `text that is not an asciicast v2 gives null`() {
        // Plain text with no JSON header is rejected.
        assertNull(parseAsciicast("hello\nworld"))
        assertNull(parseAsciicast("""{"version": 1, "width": 80, "height": 24}"""))
        // A valid header followed by an event with only two fields rejects the whole recording.
        assertNull(parseAsciicast("{\"version\": 2, \"width\": 80, \"height\": 24}\n[0.5, \"o\"]"))
    }
}
