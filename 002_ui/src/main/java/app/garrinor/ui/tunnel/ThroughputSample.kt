package app.garrinor.ui.tunnel

/** One throughput reading: up and down. */
data class ThroughputSample(
    val up: Long,
    val down: Long,
)
