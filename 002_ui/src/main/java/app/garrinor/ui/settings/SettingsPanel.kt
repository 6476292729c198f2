/*
 * Draws the modal settings window: a tab list on the left and, on the right, the chosen tab's
 * title, a close button and a scrolling body. The chosen tab lives only in local remembered state.
 * SettingsPanel maps it to a section composable. The sections read their values from
 * DesktopSettingsState and, on each change, call its setters, method references or action objects
 * at once, with no save step of their own. Tab titles, tab icons and the option labels are
 * exhaustive when expressions, so a new enum entry will not compile until it gets a label. The
 * allowed font sizes, spacings and scrollback lengths are fixed lists in this file.
 */
package app.garrinor.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.io.PrivateConfig
import app.garrinor.shared.terminal.CursorShape
import app.garrinor.shared.update.CURRENT_VERSION
import app.garrinor.ui.app.DesktopSettingsState
import app.garrinor.ui.app.HostClickConnectMode
import app.garrinor.ui.app.LocalUpdates
import app.garrinor.ui.app.RenderBackend
import app.garrinor.ui.app.SettingsTab
import app.garrinor.ui.design.BrandPlate
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.ModalScrim
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.VLine
import app.garrinor.ui.design.consumeClicks
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.settings_about_check_updates
import app.garrinor.ui.generated.resources.settings_about_check_updates_desc
import app.garrinor.ui.generated.resources.settings_about_data_folder
import app.garrinor.ui.generated.resources.settings_about_footer
import app.garrinor.ui.generated.resources.settings_about_tagline
import app.garrinor.ui.generated.resources.settings_about_version
import app.garrinor.ui.generated.resources.settings_appearance_custom_terminal_theme
import app.garrinor.ui.generated.resources.settings_appearance_custom_terminal_theme_desc
import app.garrinor.ui.generated.resources.settings_appearance_language
import app.garrinor.ui.generated.resources.settings_appearance_render
import app.garrinor.ui.generated.resources.settings_appearance_render_desc
import app.garrinor.ui.generated.resources.settings_appearance_terminal_theme
import app.garrinor.ui.generated.resources.settings_appearance_theme
import app.garrinor.ui.generated.resources.settings_appearance_theme_desc
import app.garrinor.ui.generated.resources.settings_cursor_bar
import app.garrinor.ui.generated.resources.settings_cursor_block
import app.garrinor.ui.generated.resources.settings_cursor_underline
import app.garrinor.ui.generated.resources.settings_host_click_double
import app.garrinor.ui.generated.resources.settings_host_click_single
import app.garrinor.ui.generated.resources.settings_kbd_copy
import app.garrinor.ui.generated.resources.settings_kbd_ctrl_click
import app.garrinor.ui.generated.resources.settings_kbd_everywhere
import app.garrinor.ui.generated.resources.settings_kbd_find
import app.garrinor.ui.generated.resources.settings_kbd_history
import app.garrinor.ui.generated.resources.settings_kbd_in_terminal
import app.garrinor.ui.generated.resources.settings_kbd_middle_click
import app.garrinor.ui.generated.resources.settings_kbd_mouse_local
import app.garrinor.ui.generated.resources.settings_kbd_next_suggestion
import app.garrinor.ui.generated.resources.settings_kbd_open_link
import app.garrinor.ui.generated.resources.settings_kbd_paste
import app.garrinor.ui.generated.resources.settings_kbd_paste_primary
import app.garrinor.ui.generated.resources.settings_kbd_release
import app.garrinor.ui.generated.resources.settings_kbd_shift_held
import app.garrinor.ui.generated.resources.settings_kbd_suggestion
import app.garrinor.ui.generated.resources.settings_language_system
import app.garrinor.ui.generated.resources.settings_render_auto
import app.garrinor.ui.generated.resources.settings_render_hardware
import app.garrinor.ui.generated.resources.settings_render_software
import app.garrinor.ui.generated.resources.settings_tab_about
import app.garrinor.ui.generated.resources.settings_tab_ai
import app.garrinor.ui.generated.resources.settings_tab_appearance
import app.garrinor.ui.generated.resources.settings_tab_keyboard
import app.garrinor.ui.generated.resources.settings_tab_security
import app.garrinor.ui.generated.resources.settings_tab_sync
import app.garrinor.ui.generated.resources.settings_tab_terminal
import app.garrinor.ui.generated.resources.settings_tab_trash
import app.garrinor.ui.generated.resources.settings_terminal_clipboard
import app.garrinor.ui.generated.resources.settings_terminal_clipboard_desc
import app.garrinor.ui.generated.resources.settings_terminal_cursor
import app.garrinor.ui.generated.resources.settings_terminal_cursor_blink
import app.garrinor.ui.generated.resources.settings_terminal_font
import app.garrinor.ui.generated.resources.settings_terminal_font_size
import app.garrinor.ui.generated.resources.settings_terminal_highlight_command
import app.garrinor.ui.generated.resources.settings_terminal_highlight_output
import app.garrinor.ui.generated.resources.settings_terminal_host_click
import app.garrinor.ui.generated.resources.settings_terminal_letter_spacing
import app.garrinor.ui.generated.resources.settings_terminal_line_height
import app.garrinor.ui.generated.resources.settings_terminal_lines
import app.garrinor.ui.generated.resources.settings_terminal_prod_warnings
import app.garrinor.ui.generated.resources.settings_terminal_prod_warnings_desc
import app.garrinor.ui.generated.resources.settings_terminal_report_team
import app.garrinor.ui.generated.resources.settings_terminal_scrollback
import app.garrinor.ui.generated.resources.settings_terminal_scrollback_desc
import app.garrinor.ui.generated.resources.settings_theme_system
import app.garrinor.ui.generated.resources.settings_title
import app.garrinor.ui.generated.resources.settings_trash_none
import app.garrinor.ui.generated.resources.shell_tip_close
import app.garrinor.ui.i18n.UiLanguage
import app.garrinor.ui.terminal.TerminalFont
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.theme.ThemeMode
import app.garrinor.ui.update.UpdateAvailableBlock
import java.util.Locale
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The desktop settings, one tab per [SettingsTab], over the workspace. Every choice goes straight
 * into [settings], which keeps it. The AI and Sync tabs are drawn by [aiTab] and [syncTab], which the
 * shell fills with what it holds (the assistant's provider cards, the sync section).
 */
@Composable
fun SettingsPanel(
    settings: DesktopSettingsState,
    onClose: () -> Unit,
    aiTab: @Composable () -> Unit = {},
    syncTab: @Composable () -> Unit = {},
) {
    // remember keeps the chosen tab only across recompositions. Nothing stores it elsewhere, so
    // the panel starts on the first SettingsTab entry each time it enters composition.
    var tab by remember { mutableStateOf(SettingsTab.entries.first()) }
    // The translated title is used twice: as the heading of the tab list and as the scrim's label.
    val title = stringResource(Res.string.settings_title)
    val shape = RoundedCornerShape(12.dp)
    ModalScrim(onDismiss = onClose, label = title) {
        // Modifier order matters here. widthIn and heightIn cap the card at 900 by 640dp before
        // fillMaxSize, so it fills smaller windows but never grows past that. padding comes before
        // clip, so the 24dp margin lies outside the rounded card. clip comes before background, so
        // the fill follows the 12dp corners.
        Row(
            Modifier
                .widthIn(max = 900.dp)
                .heightIn(max = 640.dp)
                .fillMaxSize()
                .padding(24.dp)
                .clip(shape)
                .background(Garrinor.colors.surfaceDeep)
                .border(1.dp, Garrinor.colors.cyan14, shape)
                .consumeClicks(),
        ) {
            // The tab list has a fixed 190dp width and fills the card's height, so its background
            // runs the full height even when there are few tabs.
            Column(Modifier.width(190.dp).fillMaxHeight().background(Garrinor.colors.panel).padding(10.dp)) {
                Txt(
                    title,
                    Modifier.padding(start = 8.dp, top = 6.dp, bottom = 12.dp),
                    color = Garrinor.colors.textBright,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Each item compares its entry with tab to choose its selected look. A click
                // writes that entry into tab, which recomposes the header and the body.
                SettingsTab.entries.forEach { t -> TabItem(t, t == tab) { tab = t } }
            }
            VLine()
            // weight(1f) gives the content column all the width left after the 190dp tab list and
            // the divider.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 24.dp, end = 12.dp, top = 12.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The header uses the same string resource as the tab list, so the title and
                    // the highlighted entry always read the same.
                    Txt(
                        stringResource(tab.label()),
                        Modifier.weight(1f),
                        color = Garrinor.colors.textBright,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The close button calls the same onClose that the scrim gets as its dismiss
                    // action.
                    IconBtn("close", onClose, tooltip = stringResource(Res.string.shell_tip_close))
                }
                HLine()
                // Keyed on the tab, so each tab opens scrolled to its top.
                key(tab) {
                    // The scroll state is remembered inside key(tab), so each tab gets a new one;
                    // padding comes after verticalScroll, so the margins scroll with the content.
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp)) {
                        // The AI and Sync bodies come from the caller's slots. Those slots default
                        // to empty lambdas, so without them those tabs show only the header. The
                        // other tabs are drawn here, either from settings or from static content.
                        when (tab) {
                            SettingsTab.AI -> aiTab()
                            SettingsTab.Sync -> syncTab()
                            SettingsTab.Security -> SecuritySection(settings)
                            SettingsTab.Appearance -> AppearanceSection(settings)
                            SettingsTab.Terminal -> TerminalSection(settings)
                            SettingsTab.Keyboard -> KeyboardSection()
                            SettingsTab.Trash -> TrashSection()
                            // AboutSection is a ColumnScope extension, and it runs inside the
                            // scrolling Column above. That is what lets it align its footer
                            // horizontally.
                            SettingsTab.About -> AboutSection()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps each tab to its translated name; the tab list and the content header both use it.
 */
private fun SettingsTab.label(): StringResource = when (this) {
    SettingsTab.AI -> Res.string.settings_tab_ai
    SettingsTab.Sync -> Res.string.settings_tab_sync
    SettingsTab.Security -> Res.string.settings_tab_security
    SettingsTab.Appearance -> Res.string.settings_tab_appearance
    SettingsTab.Terminal -> Res.string.settings_tab_terminal
    SettingsTab.Keyboard -> Res.string.settings_tab_keyboard
    SettingsTab.Trash -> Res.string.settings_tab_trash
    SettingsTab.About -> Res.string.settings_tab_about
}

/**
 * Maps each tab to the icon name that Sym draws in the tab list.
 */
private fun SettingsTab.icon(): String = when (this) {
    SettingsTab.AI -> "auto_awesome"
    SettingsTab.Sync -> "sync"
    SettingsTab.Security -> "lock"
    SettingsTab.Appearance -> "palette"
    SettingsTab.Terminal -> "terminal"
    SettingsTab.Keyboard -> "keyboard"
    SettingsTab.Trash -> "delete"
    SettingsTab.About -> "info"
}

/**
 * Draws one entry of the tab list. A selected entry gets a bright cyan icon and bright text on the
 * cyan10 fill; the others get the dim icon colour on the panel colour. Role.Tab tells
 * accessibility services that the entry is a tab.
 */
@Composable
private fun TabItem(tab: SettingsTab, selected: Boolean, onClick: () -> Unit) {
    val tint = if (selected) Garrinor.colors.cyanBright else Garrinor.colors.dim
    // clip comes before background and clickable, so both the fill and the press ripple keep the
    // 7dp rounded corners. clickable comes before padding, so the whole padded area reacts to a
    // click, not just the icon and text.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(7.dp))
            .background(if (selected) Garrinor.colors.cyan10 else Garrinor.colors.panel)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sym(tab.icon(), 16.sp, tint)
        Txt(stringResource(tab.label()), color = if (selected) Garrinor.colors.textBright else Garrinor.colors.text, fontSize = 13.sp)
    }
}

/** A palette's name from its id: "tokyo-night" → "Tokyo Night". The names are the schemes' own. */
private fun paletteName(id: String): String =
    id.split('-').joinToString(" ") { part -> part.replaceFirstChar { it.titlecase(Locale.ROOT) } }

/**
 * SYSTEM shows a translated string, and every other mode shows its id through paletteName.
 * paletteName title-cases with Locale.ROOT, so the names come out the same in every locale; under
 * a Turkish locale, for example, "i" still becomes "I" and not the dotted capital.
 */
@Composable
private fun themeLabel(mode: ThemeMode): String =
    if (mode == ThemeMode.SYSTEM) stringResource(Res.string.settings_theme_system) else paletteName(mode.id)

/** A language in its own words ("English", "中文 (中国)"), so it can be found whatever the UI speaks. */
@Composable
private fun languageLabel(language: UiLanguage): String =
    language.tag?.let { Locale.forLanguageTag(it).let { locale -> locale.getDisplayName(locale) } }
        ?: stringResource(Res.string.settings_language_system)

@Composable
internal fun AppearanceSection(settings: DesktopSettingsState) {
    // The theme dropdown lists every ThemeMode, SYSTEM included, and hands the pick to
    // chooseThemeMode.
    SettingChoiceRow(
        stringResource(Res.string.settings_appearance_theme),
        stringResource(Res.string.settings_appearance_theme_desc),
        settings.themeMode, ThemeMode.entries, { themeLabel(it) }, settings::chooseThemeMode,
    )
    // languageLabel turns a tag such as "zh-CN" into a Locale and names it in its own language
    // through getDisplayName(locale). The entry with a null tag shows the translated system string
    // instead. The pick goes to AppearanceLanguageChoice(settings) and not to a settings method
    // reference.
    SettingChoiceRow(
        stringResource(Res.string.settings_appearance_language), "",
        settings.uiLanguage, UiLanguage.entries, { languageLabel(it) }, AppearanceLanguageChoice(settings),
    )
    // The render backend labels come from an exhaustive when, so a new RenderBackend entry fails
    // to compile until it gets a string resource.
    SettingChoiceRow(
        stringResource(Res.string.settings_appearance_render),
        stringResource(Res.string.settings_appearance_render_desc),
        settings.renderBackend, RenderBackend.entries,
        {
            stringResource(
                when (it) {
                    RenderBackend.AUTO -> Res.string.settings_render_auto
                    RenderBackend.HARDWARE -> Res.string.settings_render_hardware
                    RenderBackend.SOFTWARE -> Res.string.settings_render_software
                },
            )
        },
        AppearanceRenderBackendChoice(settings),
    )
    // Each toggle row's callback reads the current value from settings and writes its negation, so
    // a click flips whatever value is stored at that moment.
    SettingToggleRow(
        stringResource(Res.string.settings_appearance_custom_terminal_theme),
        stringResource(Res.string.settings_appearance_custom_terminal_theme_desc),
        settings.customTerminalTheme,
    ) { settings.setCustomTerminalTheme(!settings.customTerminalTheme) }
    // The terminal theme dropdown is composed only while the custom terminal theme toggle is on.
    if (settings.customTerminalTheme) {
        // The terminal themes share their ids with the pinned app palettes.
        val ids = ThemeMode.entries.filter { it != ThemeMode.SYSTEM }.map { it.id }
        // The options are plain id strings, and the stored terminalThemeId is passed as the
        // selected value; paletteName titles each id for display.
        SettingChoiceRow(
            stringResource(Res.string.settings_appearance_terminal_theme), "",
            settings.values.terminalThemeId, ids, { paletteName(it) }, settings::chooseTerminalTheme,
        )
    }
}

/**
 * Sixteen whole sizes, 9f to 24f, kept as Floats; number() shows them without a fraction, so 12f
 * reads "12".
 */
private val FONT_SIZES = (9..24).map { it.toFloat() }
private val LINE_HEIGHTS = listOf(1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f)
private val LETTER_SPACINGS = listOf(-0.5f, 0f, 0.25f, 0.5f, 1f, 1.5f, 2f)
/**
 * Scrollback lengths in lines; 0 is a valid choice and is labeled like the others.
 */
private val SCROLLBACKS = listOf(0, 1_000, 5_000, 10_000, 50_000, 100_000)

/** The font's own name. */
private fun fontName(font: TerminalFont): String = when (font) {
    TerminalFont.JetBrainsMono -> "JetBrains Mono"
    TerminalFont.Hack -> "Hack"
    TerminalFont.MapleMono -> "Maple Mono"
}

/** [value] without a trailing ".0". */
private fun number(value: Float): String = if (value % 1f == 0f) value.toInt().toString() else value.toString()

@Composable
internal fun TerminalSection(settings: DesktopSettingsState) {
    // The font names come from fontName, an exhaustive when, so a new TerminalFont needs a name
    // there before this compiles.
    SettingChoiceRow(
        stringResource(Res.string.settings_terminal_font), "",
        settings.terminalFont, TerminalFont.entries, { fontName(it) }, ChooseTerminalFontAction(settings),
    )
    SettingChoiceRow(
        stringResource(Res.string.settings_terminal_font_size), "",
        settings.terminalFontSize, FONT_SIZES, { number(it) }, settings::chooseTerminalFontSize,
    )
    // number() checks for a zero remainder after dividing by 1. 1.0f therefore shows "1", while
    // 1.1f keeps "1.1". For letter spacing, -0.5f keeps its sign as "-0.5", and 0f shows "0".
    SettingChoiceRow(
        stringResource(Res.string.settings_terminal_line_height), "",
        settings.terminalLineHeight, LINE_HEIGHTS, { number(it) }, ChooseTerminalLineHeightAction(settings),
    )
    SettingChoiceRow(
        stringResource(Res.string.settings_terminal_letter_spacing), "",
        settings.terminalLetterSpacing, LETTER_SPACINGS, { number(it) }, ChooseTerminalLetterSpacingAction(settings),
    )
    // "%,d" groups digits using the JVM default locale; 50000 becomes "50,000" under an English
    // locale. That text is then the argument of the settings_terminal_lines string.
    SettingChoiceRow(
        stringResource(Res.string.settings_terminal_scrollback),
        stringResource(Res.string.settings_terminal_scrollback_desc),
        settings.terminalScrollback, SCROLLBACKS,
        { stringResource(Res.string.settings_terminal_lines, "%,d".format(it)) },
        settings::chooseTerminalScrollback,
    )
    // The cursor style is read once per composition, and both cursor rows build from this snapshot
    // with copy. Changing the shape therefore keeps the blink flag, and toggling blink keeps the
    // shape.
    val cursor = settings.terminalCursorStyle
    SettingChoiceRow(
        stringResource(Res.string.settings_terminal_cursor), "",
        cursor.shape, CursorShape.entries,
        {
            stringResource(
                when (it) {
                    CursorShape.Block -> Res.string.settings_cursor_block
                    CursorShape.Underline -> Res.string.settings_cursor_underline
                    CursorShape.Bar -> Res.string.settings_cursor_bar
                },
            )
        },
    ) { settings.chooseTerminalCursorStyle(cursor.copy(shape = it)) }
    // Only the blink field is negated; the stored shape is written back unchanged.
    SettingToggleRow(stringResource(Res.string.settings_terminal_cursor_blink), "", cursor.blink) {
        settings.chooseTerminalCursorStyle(cursor.copy(blink = !cursor.blink))
    }
    // Whether the server may write the clipboard, flipped through setAllowServerClipboardWrite
    // like the other toggles.
    SettingToggleRow(
        stringResource(Res.string.settings_terminal_clipboard),
        stringResource(Res.string.settings_terminal_clipboard_desc),
        settings.allowServerClipboardWrite,
    ) { settings.setAllowServerClipboardWrite(!settings.allowServerClipboardWrite) }
    SettingToggleRow(stringResource(Res.string.settings_terminal_highlight_command), "", settings.highlightCommandLine) {
        settings.setHighlightCommandLine(!settings.highlightCommandLine)
    }
    SettingToggleRow(stringResource(Res.string.settings_terminal_highlight_output), "", settings.highlightOutput) {
        settings.setHighlightOutput(!settings.highlightOutput)
    }
    SettingToggleRow(
        stringResource(Res.string.settings_terminal_prod_warnings),
        stringResource(Res.string.settings_terminal_prod_warnings_desc),
        settings.confirmProductionWarnings,
    ) { settings.setConfirmProductionWarnings(!settings.confirmProductionWarnings) }
    // The host-click labels also come from an exhaustive when, so a new HostClickConnectMode entry
    // needs a string before this compiles.
    SettingChoiceRow(
        stringResource(Res.string.settings_terminal_host_click), "",
        settings.hostClickConnectMode, HostClickConnectMode.entries,
        {
            stringResource(
                when (it) {
                    HostClickConnectMode.SingleClick -> Res.string.settings_host_click_single
                    HostClickConnectMode.DoubleClick -> Res.string.settings_host_click_double
                },
            )
        },
        settings::chooseHostClickConnectMode,
    )
    // The last terminal row; its callback negates reportTeamSessions the same way as the toggles
    // above.
    SettingToggleRow(stringResource(Res.string.settings_terminal_report_team), "", settings.reportTeamSessions) {
        settings.setReportTeamSessions(!settings.reportTeamSessions)
    }
}

/** The keys the terminal and the remote desktops answer to; [KeyboardBinding.live] ones act inside a session. */
@Composable
private fun keyboardBindings(): List<KeyboardBinding> = listOf(
    KeyboardBinding(stringResource(Res.string.settings_kbd_copy), "Ctrl+Shift+C", true),
    KeyboardBinding(stringResource(Res.string.settings_kbd_paste), "Ctrl+Shift+V", true),
    KeyboardBinding(stringResource(Res.string.settings_kbd_paste), "Shift+Insert", true),
    KeyboardBinding(stringResource(Res.string.settings_kbd_paste_primary), stringResource(Res.string.settings_kbd_middle_click), true),
    KeyboardBinding(stringResource(Res.string.settings_kbd_find), "Ctrl+Shift+F", true),
    KeyboardBinding(stringResource(Res.string.settings_kbd_history), "Ctrl+R", true),
    KeyboardBinding(stringResource(Res.string.settings_kbd_suggestion), "Tab", true),
    KeyboardBinding(stringResource(Res.string.settings_kbd_next_suggestion), "Shift+Tab", true),
    KeyboardBinding(stringResource(Res.string.settings_kbd_open_link), stringResource(Res.string.settings_kbd_ctrl_click), true),
    KeyboardBinding(stringResource(Res.string.settings_kbd_mouse_local), stringResource(Res.string.settings_kbd_shift_held), true),
    KeyboardBinding(stringResource(Res.string.settings_kbd_release), releaseKeyboardChord(), false),
)

/**
 * Builds the binding list once per composition, then splits it by live into two headed groups,
 * keeping list order within each group. Every entry passes true except the release chord, so it is
 * the only row under the second heading. Paste is listed twice because both Ctrl+Shift+V and
 * Shift+Insert are given for it.
 */
@Composable
private fun KeyboardSection() {
    val bindings = keyboardBindings()
    SectionLabel(stringResource(Res.string.settings_kbd_in_terminal))
    bindings.filter { it.live }.forEach { BindingRow(it) }
    SectionLabel(stringResource(Res.string.settings_kbd_everywhere))
    bindings.filter { !it.live }.forEach { BindingRow(it) }
}

/**
 * Shows a chord or mouse gesture as a monospace badge where a control would go, with no sub line.
 */
@Composable
private fun BindingRow(binding: KeyboardBinding) {
    SettingRow(binding.label, "") {
        Txt(
            binding.binding,
            Modifier
                .clip(RoundedCornerShape(5.dp))
                .background(Garrinor.colors.bg)
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = Garrinor.colors.cyanBright,
            fontSize = 12.sp,
            fontFamily = LocalFonts.current.mono,
        )
    }
}

/** The vault deletes records outright and keeps no deleted ones, so there is nothing to list here. */
@Composable
internal fun TrashSection() {
    // The tab shows only this static message and reads no settings state.
    Txt(
        stringResource(Res.string.settings_trash_none),
        Modifier.padding(top = 12.dp),
        color = Garrinor.colors.dim,
        fontSize = 12.5.sp,
        lineHeight = 18.sp,
    )
}

@Composable
private fun ColumnScope.AboutSection() {
    // LocalUpdates may be null. In that case the divider and the update-check toggle are left out,
    // while UpdateAvailableBlock is still called.
    val updates = LocalUpdates.current
    // The brand block is its own Column centered on the full width, so everything in it is
    // horizontally centered.
    Column(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        BrandPlate(size = 64.dp, corner = 14.dp)
        Txt("Garrinor", Modifier.padding(top = 12.dp), color = Garrinor.colors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // The version line fills the settings_about_version string with CURRENT_VERSION.
        Txt(stringResource(Res.string.settings_about_version, CURRENT_VERSION), Modifier.padding(top = 4.dp), color = Garrinor.colors.dim, fontSize = 12.sp)
        UpdateAvailableBlock()
        Txt(stringResource(Res.string.settings_about_tagline), Modifier.padding(top = 12.dp), color = Garrinor.colors.dim, fontSize = 12.5.sp)
        AboutLinkButtons(Modifier.padding(top = 16.dp))
    }
    if (updates != null) {
        HLine(Modifier.padding(top = 18.dp))
        // The toggle reads updates.settings.checkForUpdates and writes its negation through
        // updates.setCheckForUpdates.
        SettingToggleRow(
            stringResource(Res.string.settings_about_check_updates),
            stringResource(Res.string.settings_about_check_updates_desc),
            updates.settings.checkForUpdates,
        ) { updates.setCheckForUpdates(!updates.settings.checkForUpdates) }
    }
    // The footer centers itself with ColumnScope.align within the parent scrolling column, which
    // only works because AboutSection is declared on ColumnScope.
    Txt(
        stringResource(Res.string.settings_about_footer),
        Modifier.align(Alignment.CenterHorizontally).padding(top = 20.dp, bottom = 12.dp),
        color = Garrinor.colors.faint,
        fontSize = 11.sp,
    )
}

/**
 * The About page's links. The build names no outside page, so the one link is to the program's own
 * data folder (settings, vault, security log, recordings), opened in the file manager.
 */
@Composable
fun AboutLinkButtons(modifier: Modifier = Modifier) {
    // The URI handler is read during composition, because a composition local cannot be read
    // inside the click lambda. The click turns the data folder into a URI string and opens it.
    // runCatching swallows any exception thrown while building or opening that URI, so a failure
    // leaves the click with no effect instead of crashing the UI.
    val uriHandler = LocalUriHandler.current
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GhostButton(
            stringResource(Res.string.settings_about_data_folder),
            onClick = { runCatching { uriHandler.openUri(PrivateConfig.dataDir().toUri().toString()) } },
            icon = "folder_open",
        )
    }
}
