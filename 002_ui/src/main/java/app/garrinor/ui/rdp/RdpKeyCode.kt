package app.garrinor.ui.rdp

import app.garrinor.shared.graphics.RemoteScan

/**
 * The remote-session scancode for an RDP key — a sequence of [RemoteScan]s. Most keys send one,
 * extended ones carry the `0xE0` prefix (arrows, `Insert`, …), and the odd keys expand to
 * several (`PrintScreen`, `Break`).
 */
internal data class RdpKeyCode(val scans: List<RemoteScan>)
