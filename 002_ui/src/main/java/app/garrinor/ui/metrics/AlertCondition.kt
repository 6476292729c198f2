package app.garrinor.ui.metrics

/**
 * One firing condition, described by its [kind] and the [subject] the alert is about.
 * Only [AlertKind.DiskFull] keeps the subject in its [identity].
 */
public data class AlertCondition(
    public val kind: AlertKind,
    public val subject: String,
) {
    /** The identity key: the kind, plus the subject for [AlertKind.DiskFull] and `""` for every other kind. */
    public val identity: Pair<AlertKind, String> get() = kind to if (kind == AlertKind.DiskFull) subject else ""
}
