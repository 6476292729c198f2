package app.garrinor.ui.metrics

/** A raised/cleared threshold crossing, kept in [HostAlertLog]. */
data class HostAlert(
	val kind: AlertKind,
	val subject: String,
	val atMillis: Long,
	val active: Boolean,
)
