package app.garrinor.shared.graphics

/**
 * One Set 1 scancode as RDP sends it: [extended] is the `0xE0` prefix, [nonRepeat] the `0xE1`
 * prefix that only Pause/Break uses.
 */
data class RemoteScan(
    val scancode: Int,
    val extended: Boolean = false,
    val nonRepeat: Boolean = false,
)

/**
 * A key as both remote-desktop protocols name it: the X11 [keySym] that VNC sends, and the
 * scancode RDP sends — [scancode] with its [extended] bit for most keys, or a whole [sequence]
 * for the keys that send several (PrintScreen, Break). [codePoint] is the typed character, 0 for
 * none. A protocol uses what it can: 0 means unknown.
 */
data class RemoteKeyEvent(
    val keySym: Long,
    val codePoint: Int = 0,
    val scancode: Int = 0,
    val extended: Boolean = false,
    val sequence: List<RemoteScan> = emptyList(),
)
