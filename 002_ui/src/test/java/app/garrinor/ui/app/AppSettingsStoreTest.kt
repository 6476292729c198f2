/*
 * Checks that settings loading tolerates files written by other builds: one unrecognised value
 * falls back alone and unknown keys are ignored, while an unreadable file yields the defaults.
 */
package app.garrinor.ui.app

import app.garrinor.ui.theme.ThemeMode
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals

class AppSettingsStoreTest {
    @Test
    fun `a value this build does not know falls back alone, and a damaged file gives the defaults`(@TempDir dir: Path) {
        val file = dir.resolve("settings.json")
        val store = AppSettingsStore(file)
        // NEON is not a known theme and extra is not a known key; the other two values are valid
        // and must survive.
        Files.writeString(file, """{"themeMode":"NEON","terminalFontSize":18.0,"autoLock":"OneMinute","extra":1}""")
        val read = store.load()
        assertEquals(ThemeMode.SYSTEM, read.themeMode)
        assertEquals(18f, read.terminalFontSize)
        assertEquals(AutoLock.OneMinute, read.autoLock)

        // Truncated JSON cannot be parsed at all, so every field takes its default.
        Files.writeString(file, "{\"themeMode\":")
        assertEquals(AppSettings(), store.load())
    }
}
