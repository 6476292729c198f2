package app.garrinor.ui.rdp

import androidx.compose.ui.input.key.Key

import app.garrinor.shared.graphics.RemoteScan

/**
 * Desktop-only extra keys that Compose names none of: the key with native code `0xF000 + i`
 * maps to the single plain scancode `scancodes[i]`.
 */
internal val platformScancodeExtras: Map<Key, RdpKeyCode> = buildMap {
    // The array position fixes the key: index 3 gives Key(0xF000 + 3) → 0x67. Reordering remaps
    // keys.
    val scancodes = intArrayOf(
        0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
        0x6A, 0x6B, 0x6C, 0x6D,
        0x6E, 0x76,
    )
    for (i in scancodes.indices) {
        put(Key(0xF000 + i), RdpKeyCode(listOf(RemoteScan(scancodes[i]))))
    }
}
