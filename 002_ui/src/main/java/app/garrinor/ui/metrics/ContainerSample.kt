package app.garrinor.ui.metrics

/**
 * One container's parsed state. cpuPercent is null when no CPU reading
 * exists for this container.
 */
data class ContainerSample(
	val name: String,
	val image: String,
	val status: String,
	val cpuPercent: Float?,
)
