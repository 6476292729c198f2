package app.garrinor.shared.guard

/** The guard rules of a session; [production] marks a session on a production host. */
data class ProductionGuardPolicy(val production: Boolean)
