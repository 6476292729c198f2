package app.garrinor.ui.share

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Cooldown after a refused control request before the same asker may prompt again. */
val CONTROL_REASK_WINDOW: Duration = 60.toDuration(DurationUnit.SECONDS)

/** Minimum time between two control prompts. */
val CONTROL_PROMPT_FLOOR: Duration = 10.toDuration(DurationUnit.SECONDS)

/** Upper bound on remembered refusals. */
const val MAX_TRACKED_REFUSALS = 8

/** Key used for an asker without a name. */
private const val UNNAMED_ASKER = ""

/**
 * Decides which viewers' control requests reach the host as a prompt: at most one per
 * [CONTROL_PROMPT_FLOOR], and none from an asker refused within [CONTROL_REASK_WINDOW]. [now] is
 * the clock in milliseconds.
 */
internal class ControlRequestGate(private val now: () -> Long) {
    private var lastPrompt: Long? = null
    private val refusals = LinkedHashMap<String, Long>()

    /** Whether [asker]'s request may prompt the host now; a prompt let through starts the floor. */
    @Synchronized
    fun admit(asker: String?): Boolean {
        val at = now()
        val refused = refusals[asker ?: UNNAMED_ASKER]
        if (refused != null && at - refused < CONTROL_REASK_WINDOW.inWholeMilliseconds) return false
        if (lastPrompt?.let { at - it < CONTROL_PROMPT_FLOOR.inWholeMilliseconds } == true) return false
        lastPrompt = at
        return true
    }

    /** Remembers that [asker] was refused; only the newest [MAX_TRACKED_REFUSALS] are kept. */
    @Synchronized
    fun refused(asker: String?) {
        val key = asker ?: UNNAMED_ASKER
        refusals.remove(key)
        refusals[key] = now()
        if (refusals.size > MAX_TRACKED_REFUSALS) refusals.remove(refusals.keys.first())
    }
}
