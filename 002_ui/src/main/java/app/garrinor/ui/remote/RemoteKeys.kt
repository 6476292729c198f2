/*
 * Turns a local key press into one event that carries both an X11 keysym and RDP scancodes, so
 * that either protocol can take what it needs. The keysym is tried in order: a fixed entry for
 * keys that type nothing, then the character actually typed, then the key's unshifted US
 * character, each character going through charKeySym. Scancodes come from scancodeFor.
 */
package app.garrinor.ui.remote

import androidx.compose.ui.input.key.Key
import app.garrinor.shared.graphics.RemoteKeyEvent
import app.garrinor.ui.rdp.scancodeFor

/**
 * [key] as the remote desktop gets it: the X11 keysym for VNC and the Set 1 scancode for RDP.
 * [codePoint] is the character the key typed (0 for none); it names the keysym of a character key,
 * so a shifted or layout-specific character arrives as typed. Null for a key neither protocol has.
 */
fun remoteKeyEvent(key: Key, codePoint: Int): RemoteKeyEvent? {
    val scans = scancodeFor(key)?.scans.orEmpty()
    // A control character (Ctrl+C gives U+0003) names no key: the key's own character does.
    val typed = codePoint.takeIf { it >= 0x20 && it != 0x7F } ?: 0
    // Example: Ctrl+C arrives with typed 0, has no KEYSYMS entry, and falls back to 'c' for keysym
    // 0x63; Shift+A typing 'A' gets 0x41 from the typed character; Enter takes its KEYSYMS entry
    // whatever it typed.
    val keySym = KEYSYMS[key] ?: (typed.takeIf { it != 0 } ?: BASE_CHARS[key]?.code)?.let(::charKeySym) ?: 0L
    // Null only when nothing at all is known: no keysym, no scancode and no character.
    if (keySym == 0L && scans.isEmpty() && typed == 0) return null
    // A single scancode fills scancode and extended; no scancodes or several leave them at 0 and
    // false.
    return RemoteKeyEvent(
        keySym = keySym,
        codePoint = typed,
        scancode = scans.singleOrNull()?.scancode ?: 0,
        extended = scans.singleOrNull()?.extended ?: false,
        // Only the keys that send several scancodes carry them as a sequence.
        sequence = if (scans.size > 1) scans else emptyList(),
    )
}

/** Latin-1 characters are their own keysyms; the rest of Unicode sits at 0x01000000 + code point. */
private fun charKeySym(codePoint: Int): Long =
    if (codePoint in 0x20..0x7E || codePoint in 0xA0..0xFF) codePoint.toLong() else 0x0100_0000L + codePoint

/** The character an unshifted character key types on a US layout, for when the event carries none. */
private val BASE_CHARS: Map<Key, Char> = buildMap {
    // The letter and digit keys are listed in order so that index i maps to 'a' + i or '0' + i;
    // reordering a list would shift every character after the change.
    val letters = listOf(
        Key.A, Key.B, Key.C, Key.D, Key.E, Key.F, Key.G, Key.H, Key.I, Key.J, Key.K, Key.L, Key.M,
        Key.N, Key.O, Key.P, Key.Q, Key.R, Key.S, Key.T, Key.U, Key.V, Key.W, Key.X, Key.Y, Key.Z,
    )
    letters.forEachIndexed { i, k -> put(k, 'a' + i) }
    val digits = listOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)
    digits.forEachIndexed { i, k -> put(k, '0' + i) }
    put(Key.Spacebar, ' '); put(Key.Minus, '-'); put(Key.Equals, '='); put(Key.LeftBracket, '[')
    put(Key.RightBracket, ']'); put(Key.Backslash, '\\'); put(Key.Semicolon, ';'); put(Key.Apostrophe, '\'')
    put(Key.Grave, '`'); put(Key.Comma, ','); put(Key.Period, '.'); put(Key.Slash, '/')
}

/** Keys that type no character, by X11 keysym (keysymdef.h). */
private val KEYSYMS: Map<Key, Long> = buildMap {
    put(Key.Backspace, 0xFF08); put(Key.Tab, 0xFF09); put(Key.Enter, 0xFF0D); put(Key.Escape, 0xFF1B)
    put(Key.Insert, 0xFF63); put(Key.Delete, 0xFFFF); put(Key.MoveHome, 0xFF50); put(Key.MoveEnd, 0xFF57)
    put(Key.PageUp, 0xFF55); put(Key.PageDown, 0xFF56)
    put(Key.DirectionLeft, 0xFF51); put(Key.DirectionUp, 0xFF52); put(Key.DirectionRight, 0xFF53); put(Key.DirectionDown, 0xFF54)
    val functionKeys = listOf(Key.F1, Key.F2, Key.F3, Key.F4, Key.F5, Key.F6, Key.F7, Key.F8, Key.F9, Key.F10, Key.F11, Key.F12)
    // F1 is 0xFFBE and each following key is one more, so F12 is 0xFFC9.
    functionKeys.forEachIndexed { i, k -> put(k, 0xFFBEL + i) }
    put(Key.ShiftLeft, 0xFFE1); put(Key.ShiftRight, 0xFFE2); put(Key.CtrlLeft, 0xFFE3); put(Key.CtrlRight, 0xFFE4)
    put(Key.AltLeft, 0xFFE9); put(Key.AltRight, 0xFFEA); put(Key.MetaLeft, 0xFFEB); put(Key.MetaRight, 0xFFEC)
    put(Key.CapsLock, 0xFFE5); put(Key.NumLock, 0xFF7F); put(Key.ScrollLock, 0xFF14)
    put(Key.PrintScreen, 0xFF61); put(Key.Break, 0xFF13); put(Key.Menu, 0xFF67)
    val numPad = listOf(
        Key.NumPad0, Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4,
        Key.NumPad5, Key.NumPad6, Key.NumPad7, Key.NumPad8, Key.NumPad9,
    )
    // NumPad0 is 0xFFB0 through NumPad9 at 0xFFB9; because KEYSYMS is checked first, keypad digits
    // keep these keysyms even when they type a digit.
    numPad.forEachIndexed { i, k -> put(k, 0xFFB0L + i) }
    put(Key.NumPadDot, 0xFFAE); put(Key.NumPadDivide, 0xFFAF); put(Key.NumPadMultiply, 0xFFAA)
    put(Key.NumPadSubtract, 0xFFAD); put(Key.NumPadAdd, 0xFFAB); put(Key.NumPadEnter, 0xFF8D)
}
