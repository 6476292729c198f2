/*
 * Maps key presses to the desktop's app-wide shortcuts and to snippet hotkeys, and carries them
 * out. matchDesktopShortcut turns modifiers plus a key into a DesktopShortcut, and survivesModal
 * tells which of them may still act while a dialog is open. runDesktopShortcut then acts; its
 * false return means there was nothing to act on. runSnippetHotkey spells a press as a chord
 * string and runs the first snippet with that hotkey in the active terminal.
 */
package app.garrinor.ui.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.app.PendingClose
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.host.HostSection
import app.garrinor.ui.host.connectionTypesIn
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.snippet.SnippetManager

/** The app-wide keys of the desktop; the terminal's own keys are listed in Settings › Keyboard. */
internal enum class DesktopShortcut(val chord: String) {
    /**
     * The chord strings are only text; matchDesktopShortcut does not read them, so changing one
     * here must be matched there.
     */
    NewConnection("Ctrl+Shift+T"),
    CommandPalette("Ctrl+Shift+P"),
    Broadcast("Ctrl+Shift+B"),
    Assistant("Ctrl+Shift+A"),
    Settings("Ctrl+,"),
    NextTab("Ctrl+Tab"),
    PreviousTab("Ctrl+Shift+Tab"),
    CloseTab("Ctrl+Shift+W"),
    Lock("Ctrl+Shift+L"),
}

/** The shortcut a key press with these modifiers makes, or null. Meta counts as Ctrl (macOS). */
internal fun matchDesktopShortcut(ctrl: Boolean, shift: Boolean, alt: Boolean, meta: Boolean, key: Key): DesktopShortcut? {
    // Either Ctrl or Meta must be held, and Alt cancels everything; e.g. Meta+Shift+T gives
    // NewConnection, Ctrl+Alt+T gives null.
    if (!(ctrl || meta) || alt) return null
    return when (key) {
        Key.T -> DesktopShortcut.NewConnection.takeIf { shift }
        Key.P -> DesktopShortcut.CommandPalette.takeIf { shift }
        Key.B -> DesktopShortcut.Broadcast.takeIf { shift }
        Key.A -> DesktopShortcut.Assistant.takeIf { shift }
        // Settings needs Shift up while every letter shortcut needs it down; Tab is the only key
        // whose Shift state picks between two shortcuts.
        Key.Comma -> DesktopShortcut.Settings.takeIf { !shift }
        Key.Tab -> if (shift) DesktopShortcut.PreviousTab else DesktopShortcut.NextTab
        Key.W -> DesktopShortcut.CloseTab.takeIf { shift }
        Key.L -> DesktopShortcut.Lock.takeIf { shift }
        else -> null
    }
}

/** Whether [shortcut] still acts while a dialog is open: only locking does. */
internal fun survivesModal(shortcut: DesktopShortcut): Boolean = shortcut == DesktopShortcut.Lock

/** Does what [shortcut] stands for; false when there is nothing for it to act on. */
internal fun runDesktopShortcut(
    shortcut: DesktopShortcut,
    state: DesktopDesignState,
    sessions: SessionsController?,
    lock: () -> Unit,
): Boolean {
    when (shortcut) {
        // The Terminal page takes no hosts, so the form then opens for Connections.
        DesktopShortcut.NewConnection ->
            state.openNewModal(state.hostSection.takeIf { connectionTypesIn(it).isNotEmpty() } ?: HostSection.Connections)
        DesktopShortcut.CommandPalette -> state.openCommandPalette()
        DesktopShortcut.Broadcast -> state.openBroadcast()
        DesktopShortcut.Assistant -> state.openAssistant()
        DesktopShortcut.Settings -> state.openSettings()
        DesktopShortcut.Lock -> lock()
        DesktopShortcut.NextTab, DesktopShortcut.PreviousTab -> {
            // With fewer than two tabs there is nowhere to move, so the key is reported as unused.
            val tabs = sessions?.tabs.orEmpty()
            if (tabs.size < 2) return false
            val step = if (shortcut == DesktopShortcut.NextTab) 1 else -1
            // mod keeps the index non-negative, so it wraps both ways: with 3 tabs and the third
            // active, Next gives (2 + 1).mod(3) = 0; if activeId is not found, at is -1 and Next
            // lands on the first tab.
            val at = tabs.indexOfFirst { it.id == sessions?.activeId }
            sessions?.activate(tabs[(at + step).mod(tabs.size)].id)
        }
        // With no active tab the function returns false before any request; otherwise the close
        // goes through requestClose instead of closing the session directly.
        DesktopShortcut.CloseTab -> state.requestClose(PendingClose.Session(sessions?.activeId ?: return false))
    }
    return true
}

/** Runs the snippet whose hotkey [event] is in the active tab's terminal; true when one ran. */
internal fun runSnippetHotkey(event: KeyEvent, snippets: SnippetManager?, sessions: SessionsController?): Boolean {
    // Modifiers are always written in the order Ctrl, Alt, Shift, Meta; e.g. Shift+Ctrl+K becomes
    // "Ctrl+Shift+K". Matching ignores case but not order, so a stored hotkey matches only when
    // written in this order.
    val chord = buildString {
        if (event.isCtrlPressed) append("Ctrl+")
        if (event.isAltPressed) append("Alt+")
        if (event.isShiftPressed) append("Shift+")
        if (event.isMetaPressed) append("Meta+")
        // The return inside buildString leaves the whole function with false when keyName cannot
        // name the key.
        append(keyName(event.key) ?: return false)
    }
    val entry = snippets?.snippets?.firstOrNull { it.snippet.hotkey.equals(chord, ignoreCase = true) } ?: return false
    // The snippet runs only when the active tab's connection is Connected and has a terminal;
    // otherwise nothing is sent and false is returned.
    val terminal = (sessions?.active?.controller?.uiState as? ConnectionUiState.Connected)?.terminal ?: return false
    snippets.run(entry.snippet.id, terminal.recording, true) { text, secrets -> terminal.sendUserInputGuarded(text, secrets) }
    return true
}

// A key's name as a hotkey is written: a letter, a digit or F1–F12.
private fun keyName(key: Key): String? {
    // Relies on Key.toString giving "Key: " followed by the key's name; whatever is left after
    // removing that prefix is checked below.
    val name = key.toString().removePrefix("Key: ")
    // && binds before ||, so the name must be one letter or digit, or F followed by one or two
    // digits; e.g. "F12" stays "F12", "a" becomes "A", "Enter" gives null.
    return name.takeIf { it.length == 1 && it[0].isLetterOrDigit() || it.matches(Regex("F\\d{1,2}")) }?.uppercase()
}
