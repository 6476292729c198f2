package app.garrinor.ui.files

import app.garrinor.ui.sync.nowMillis

/**
 * Reference to the platform clock [nowMillis].
 */
internal val nowMillisRef: () -> Long = ::nowMillis
