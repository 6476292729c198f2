/*
 * Models an alert's coarse relative age as a closed set of cases, where the Minutes, Hours and
 * Days cases carry a count.
 */
package app.garrinor.ui.metrics

/** Coarse relative age of an alert. */
public sealed interface AlertAge {
    public data object Now : AlertAge

    public data class Minutes(
        public val value: Int,
    ) : AlertAge

    public data class Hours(
        public val value: Int,
    ) : AlertAge

    public data object Yesterday : AlertAge

    public data class Days(
        public val value: Int,
    ) : AlertAge
}
