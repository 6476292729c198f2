/*
 * Defines the app's persisted preferences and reads and writes them as JSON. AppSettings is one
 * serializable value whose every field has a default. AppSettingsStore loads it whole and saves it
 * whole through PrivateConfig. Loading never throws: any failure, from a missing file to bad JSON,
 * yields a fresh AppSettings.
 */
package app.garrinor.ui.app

import app.garrinor.shared.io.PrivateConfig
import app.garrinor.shared.terminal.CursorShape
import app.garrinor.ui.i18n.UiLanguage
import app.garrinor.ui.terminal.TerminalFont
import app.garrinor.ui.terminal.TerminalThemes
import app.garrinor.ui.theme.ThemeMode
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The app's own settings, none of them secret, as one value: what the desktop and the mobile shells
 * keep across restarts. A field missing from the file, or one this build can't read, takes the
 * default given here.
 */
@Serializable
data class AppSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val uiLanguage: UiLanguage = UiLanguage.SYSTEM,
    val renderBackend: RenderBackend = RenderBackend.DEFAULT,
    val customTerminalTheme: Boolean = false,
    val terminalThemeId: String = TerminalThemes.DEFAULT_ID,
    val terminalFont: TerminalFont = TerminalFont.JetBrainsMono,
    val terminalFontSize: Float = 14f,
    val terminalLineHeight: Float = 1.2f,
    val terminalLetterSpacing: Float = 0f,
    val terminalScrollback: Int = 10_000,
    val cursorShape: CursorShape = CursorShape.Block,
    val cursorBlink: Boolean = true,
    val allowServerClipboardWrite: Boolean = false,
    val highlightCommandLine: Boolean = true,
    val highlightOutput: Boolean = true,
    val confirmProductionWarnings: Boolean = true,
    val hostClickConnectMode: HostClickConnectMode = HostClickConnectMode.DEFAULT,
    val reportTeamSessions: Boolean = false,
    val autoLock: AutoLock = AutoLock.DEFAULT,
    /** Mobile: the terminal and remote desktop draw under the system bars. */
    val hideSessionSystemBars: Boolean = false,
    /** Mobile: a file path selected in the terminal offers to open it in Files. */
    val openFilePathsInSftp: Boolean = true,
)

private val settingsJson = Json {
    /**
     * A key this build doesn't know is skipped instead of failing the whole load.
     */
    ignoreUnknownKeys = true
    // An enum value this build doesn't know (or a null) falls back to the field's default.
    coerceInputValues = true
    /**
     * Fields left at their default are still written, so the file always lists every setting.
     */
    encodeDefaults = true
    /**
     * Indented output keeps the file readable by hand.
     */
    prettyPrint = true
}

/**
 * Keeps [AppSettings] as JSON in [file] (`settings.json` in the data folder), written owner-only and
 * whole. A missing or unreadable file gives the defaults.
 */
class AppSettingsStore(private val file: Path = PrivateConfig.dataDir().resolve("settings.json")) {
    /**
     * runCatching covers both the read and the decode, so a missing file, an I/O error or
     * malformed JSON all give AppSettings() with every default. A file with only some fields keeps
     * those and defaults the rest.
     */
    fun load(): AppSettings =
        runCatching { settingsJson.decodeFromString<AppSettings>(Files.readString(file)) }.getOrNull() ?: AppSettings()

    fun save(settings: AppSettings) {
        // Encodes the whole value to UTF-8 bytes and writes them through
        // PrivateConfig.writePrivateFile; nothing is merged with what is already on disk.
        PrivateConfig.writePrivateFile(file, settingsJson.encodeToString(settings).encodeToByteArray())
    }
}
