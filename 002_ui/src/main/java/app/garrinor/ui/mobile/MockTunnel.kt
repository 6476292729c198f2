package app.garrinor.ui.mobile

/**
 * destDim and on have no defaults and must always be passed.
 */
private data class MockTunnel(
    val type: String,
    val via: String,
    val source: String,
    val arrow: String,
    val dest: String,
    val destDim: Boolean,
    val on: Boolean,
)
