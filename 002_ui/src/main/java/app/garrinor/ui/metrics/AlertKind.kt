package app.garrinor.ui.metrics

/** Which kind of monitored condition is firing. */
public enum class AlertKind {
    /**
     * Only this kind keeps its subject in `AlertCondition.identity`, so each disk is tracked
     * separately.
     */
    DiskFull,

    MemoryHigh,

    SwapHeavy,

    LoadHigh,
}
