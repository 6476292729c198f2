/*
 * Translates Compose keys into RDP Set 1 scancode sequences for the remote session. scancodeFor
 * checks the private shared table first and falls back to platformScancodeExtras, so a key found
 * in both resolves to the shared entry. The table is built once at initialization. plain and
 * extended each wrap a single RemoteScan, while a few keys map to multi-scan sequences. A key that
 * is unmapped everywhere yields null, and the caller decides what to do with it.
 */
package app.garrinor.ui.rdp

import androidx.compose.ui.input.key.Key

import app.garrinor.shared.graphics.RemoteScan

/**
 * Compose [Key] → RDP (Set 1) scancode.
 *
 * Keys missing from the shared table are looked up in [platformScancodeExtras]; keys found in
 * neither return null.
 */
internal fun scancodeFor(key: Key): RdpKeyCode? =
    scancodes[key] ?: platformScancodeExtras[key]

/**
 * Wraps one unprefixed scancode, e.g. plain(0x1E) for A yields a one-element list.
 */
private fun plain(code: Int) = RdpKeyCode(listOf(RemoteScan(code)))

/** `0xE0`-prefixed extended scancode. */
private fun extended(code: Int) = RdpKeyCode(listOf(RemoteScan(code, extended = true)))

/**
 * Built once and read-only afterwards; a second put for the same Key would replace the earlier
 * entry, because buildMap keeps the last value written.
 */
private val scancodes: Map<Key, RdpKeyCode> = buildMap {
    // Unprefixed Set 1 scancodes.
    put(Key.Escape, plain(0x01))
    // The digit row runs 0x02..0x0B in order, with Zero last at 0x0B after Nine rather than before
    // One.
    put(Key.One, plain(0x02)); put(Key.Two, plain(0x03)); put(Key.Three, plain(0x04))
    put(Key.Four, plain(0x05)); put(Key.Five, plain(0x06)); put(Key.Six, plain(0x07))
    put(Key.Seven, plain(0x08)); put(Key.Eight, plain(0x09)); put(Key.Nine, plain(0x0A))
    put(Key.Zero, plain(0x0B))
    put(Key.Minus, plain(0x0C)); put(Key.Equals, plain(0x0D))
    put(Key.Backspace, plain(0x0E)); put(Key.Tab, plain(0x0F))
    put(Key.Q, plain(0x10)); put(Key.W, plain(0x11)); put(Key.E, plain(0x12)); put(Key.R, plain(0x13))
    put(Key.T, plain(0x14)); put(Key.Y, plain(0x15)); put(Key.U, plain(0x16)); put(Key.I, plain(0x17))
    put(Key.O, plain(0x18)); put(Key.P, plain(0x19))
    put(Key.LeftBracket, plain(0x1A)); put(Key.RightBracket, plain(0x1B))
    put(Key.Enter, plain(0x1C)); put(Key.CtrlLeft, plain(0x1D))
    put(Key.A, plain(0x1E)); put(Key.S, plain(0x1F)); put(Key.D, plain(0x20)); put(Key.F, plain(0x21))
    put(Key.G, plain(0x22)); put(Key.H, plain(0x23)); put(Key.J, plain(0x24)); put(Key.K, plain(0x25))
    put(Key.L, plain(0x26))
    put(Key.Semicolon, plain(0x27)); put(Key.Apostrophe, plain(0x28)); put(Key.Grave, plain(0x29))
    put(Key.ShiftLeft, plain(0x2A)); put(Key.Backslash, plain(0x2B))
    put(Key.Z, plain(0x2C)); put(Key.X, plain(0x2D)); put(Key.C, plain(0x2E)); put(Key.V, plain(0x2F))
    put(Key.B, plain(0x30)); put(Key.N, plain(0x31)); put(Key.M, plain(0x32))
    put(Key.Comma, plain(0x33)); put(Key.Period, plain(0x34)); put(Key.Slash, plain(0x35))
    put(Key.ShiftRight, plain(0x36)); put(Key.NumPadMultiply, plain(0x37))
    put(Key.AltLeft, plain(0x38)); put(Key.Spacebar, plain(0x39)); put(Key.CapsLock, plain(0x3A))
    put(Key.F1, plain(0x3B)); put(Key.F2, plain(0x3C)); put(Key.F3, plain(0x3D))
    put(Key.F4, plain(0x3E)); put(Key.F5, plain(0x3F)); put(Key.F6, plain(0x40))
    put(Key.F7, plain(0x41)); put(Key.F8, plain(0x42)); put(Key.F9, plain(0x43))
    // F11 and F12 jump to 0x57/0x58 instead of following F10's 0x44, because 0x45..0x53 hold
    // NumLock, ScrollLock and the keypad.
    put(Key.F10, plain(0x44)); put(Key.F11, plain(0x57)); put(Key.F12, plain(0x58))
    put(Key.NumLock, plain(0x45)); put(Key.ScrollLock, plain(0x46))
    // Keypad codes 0x47..0x53 are reused by the extended navigation keys below, and only the
    // extended flag tells them apart: NumPad8 and DirectionUp both carry 0x48.
    put(Key.NumPad7, plain(0x47)); put(Key.NumPad8, plain(0x48)); put(Key.NumPad9, plain(0x49))
    put(Key.NumPadSubtract, plain(0x4A))
    put(Key.NumPad4, plain(0x4B)); put(Key.NumPad5, plain(0x4C)); put(Key.NumPad6, plain(0x4D))
    put(Key.NumPadAdd, plain(0x4E))
    put(Key.NumPad1, plain(0x4F)); put(Key.NumPad2, plain(0x50)); put(Key.NumPad3, plain(0x51))
    put(Key.NumPad0, plain(0x52)); put(Key.NumPadDot, plain(0x53))
    // `0xE0`-prefixed (extended) keys.
    put(Key.NumPadEnter, extended(0x1C))
    // Right-hand modifiers share the left ones' codes (CtrlLeft 0x1D, AltLeft 0x38) and differ
    // only in being extended.
    put(Key.CtrlRight, extended(0x1D))
    put(Key.NumPadDivide, extended(0x35))
    put(Key.AltRight, extended(0x38))
    put(Key.MoveHome, extended(0x47)); put(Key.DirectionUp, extended(0x48)); put(Key.PageUp, extended(0x49))
    put(Key.DirectionLeft, extended(0x4B)); put(Key.DirectionRight, extended(0x4D))
    put(Key.MoveEnd, extended(0x4F)); put(Key.DirectionDown, extended(0x50)); put(Key.PageDown, extended(0x51))
    put(Key.Insert, extended(0x52)); put(Key.Delete, extended(0x53))
    put(Key.MetaLeft, extended(0x5B)); put(Key.MetaRight, extended(0x5C)); put(Key.Menu, extended(0x5D))
    // Keys that send more than one scancode.
    put(Key.PrintScreen, RdpKeyCode(listOf(RemoteScan(0x2A, extended = true), RemoteScan(0x37, extended = true))))
    // Break sends two scans in this order, the first marked nonRepeat and the second plain, and
    // its final 0x45 is the same code NumLock uses.
    put(Key.Break, RdpKeyCode(listOf(RemoteScan(0x1D, nonRepeat = true), RemoteScan(0x45))))
}
