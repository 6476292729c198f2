package app.garrinor.ui.metrics

/** A named service with its state and its sub-state text. */
data class ServiceUnit(val name: String, val state: ServiceState, val sub: String)
