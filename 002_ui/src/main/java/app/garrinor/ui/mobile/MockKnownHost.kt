package app.garrinor.ui.mobile

import app.garrinor.ui.known.KnownHostStatus

/**
 * Private top-level class: visible only within this file.
 */
private data class MockKnownHost(
    val name: String,
    val subtitle: String,
    val status: KnownHostStatus,
)
