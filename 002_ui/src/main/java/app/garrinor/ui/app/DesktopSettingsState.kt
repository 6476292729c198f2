/*
 * Holds all desktop settings as one AppSettings record in Compose snapshot state, loaded from the
 * store once when the object is built. Every getter derives its value from that single record, so
 * a change made through any setter recomposes whatever read the affected property. Setters never
 * assign fields directly: each passes a copy-building lambda to update, which compares, assigns
 * and saves in that order.
 */
package app.garrinor.ui.app

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.ui.i18n.UiLanguage
import app.garrinor.ui.terminal.TerminalCursorStyle
import app.garrinor.ui.terminal.TerminalFont
import app.garrinor.ui.terminal.TerminalTheme
import app.garrinor.ui.terminal.TerminalThemes
import app.garrinor.ui.theme.ThemeMode

/**
 * The desktop's settings. Every read is snapshot state, so the shell (and a provider that reads a
 * value later) sees a choice at once; every choice is written to [store] as it is made, so it
 * survives a restart.
 */
@Stable
open class DesktopSettingsState(private val store: AppSettingsStore = AppSettingsStore()) {
    /** All settings as stored. */
    var values: AppSettings by mutableStateOf(store.load())
        /**
         * The private setter leaves update as the only writer, which keeps the snapshot value and
         * the saved record from drifting apart.
         */
        private set

    val themeMode: ThemeMode get() = values.themeMode
    val uiLanguage: UiLanguage get() = values.uiLanguage

    /** Read once at start: skiko picks its renderer before the first window (see [applyRenderBackend]). */
    val renderBackend: RenderBackend get() = values.renderBackend
    val customTerminalTheme: Boolean get() = values.customTerminalTheme

    /** The terminal theme picked by hand, used while [customTerminalTheme] is on. */
    val terminalTheme: TerminalTheme get() = TerminalThemes.fromId(values.terminalThemeId)
    val terminalFont: TerminalFont get() = values.terminalFont
    val terminalFontSize: Float get() = values.terminalFontSize
    val terminalLineHeight: Float get() = values.terminalLineHeight
    val terminalLetterSpacing: Float get() = values.terminalLetterSpacing
    val terminalScrollback: Int get() = values.terminalScrollback
    /**
     * A new TerminalCursorStyle is built on each read from the two stored fields, and
     * chooseTerminalCursorStyle splits it back into shape and blink.
     */
    val terminalCursorStyle: TerminalCursorStyle get() = TerminalCursorStyle(values.cursorShape, values.cursorBlink)
    val allowServerClipboardWrite: Boolean get() = values.allowServerClipboardWrite
    val highlightCommandLine: Boolean get() = values.highlightCommandLine
    val highlightOutput: Boolean get() = values.highlightOutput
    val confirmProductionWarnings: Boolean get() = values.confirmProductionWarnings
    val hostClickConnectMode: HostClickConnectMode get() = values.hostClickConnectMode
    val reportTeamSessions: Boolean get() = values.reportTeamSessions
    val autoLock: AutoLock get() = values.autoLock

    fun chooseThemeMode(mode: ThemeMode) = update { it.copy(themeMode = mode) }
    fun chooseUiLanguage(language: UiLanguage) = update { it.copy(uiLanguage = language) }
    fun chooseRenderBackend(backend: RenderBackend) = update { it.copy(renderBackend = backend) }
    fun setCustomTerminalTheme(on: Boolean) = update { it.copy(customTerminalTheme = on) }
    fun chooseTerminalTheme(id: String) = update { it.copy(terminalThemeId = id) }
    fun chooseTerminalFont(font: TerminalFont) = update { it.copy(terminalFont = font) }
    /**
     * No range is checked here, so sizes, spacings and scrollback counts are stored exactly as
     * passed.
     */
    fun chooseTerminalFontSize(size: Float) = update { it.copy(terminalFontSize = size) }
    fun chooseTerminalLineHeight(height: Float) = update { it.copy(terminalLineHeight = height) }
    fun chooseTerminalLetterSpacing(spacing: Float) = update { it.copy(terminalLetterSpacing = spacing) }
    fun chooseTerminalScrollback(lines: Int) = update { it.copy(terminalScrollback = lines) }
    fun chooseTerminalCursorStyle(style: TerminalCursorStyle) =
        update { it.copy(cursorShape = style.shape, cursorBlink = style.blink) }
    fun setAllowServerClipboardWrite(on: Boolean) = update { it.copy(allowServerClipboardWrite = on) }
    fun setHighlightCommandLine(on: Boolean) = update { it.copy(highlightCommandLine = on) }
    fun setHighlightOutput(on: Boolean) = update { it.copy(highlightOutput = on) }
    fun setConfirmProductionWarnings(on: Boolean) = update { it.copy(confirmProductionWarnings = on) }
    fun chooseHostClickConnectMode(mode: HostClickConnectMode) = update { it.copy(hostClickConnectMode = mode) }
    fun setReportTeamSessions(on: Boolean) = update { it.copy(reportTeamSessions = on) }
    fun chooseAutoLock(autoLock: AutoLock) = update { it.copy(autoLock = autoLock) }

    /**
     * Protected so subclasses can add setters that share the same compare-and-save path.
     */
    protected fun update(change: (AppSettings) -> AppSettings) {
        val next = change(values)
        // Example: choosing the theme mode already stored yields an equal record, so neither the
        // state nor the store is written.
        if (next == values) return
        // The state is assigned before saving, so the shell already shows the choice even if
        // store.save throws.
        values = next
        store.save(next)
    }
}
