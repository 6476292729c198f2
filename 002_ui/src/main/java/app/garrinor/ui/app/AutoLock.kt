/*
 * Lists the vault's idle timeouts in milliseconds, where null never locks, with fifteen minutes as
 * the default.
 */
package app.garrinor.ui.app

/** How long the unlocked vault may sit idle before it locks itself; [idleMs] null never locks. */
enum class AutoLock(val idleMs: Long?) {
    Never(null),
    OneMinute(60_000),
    FiveMinutes(5 * 60_000),
    FifteenMinutes(15 * 60_000),
    ThirtyMinutes(30 * 60_000),
    OneHour(60 * 60_000);

    companion object {
        val DEFAULT: AutoLock = FifteenMinutes
    }
}
