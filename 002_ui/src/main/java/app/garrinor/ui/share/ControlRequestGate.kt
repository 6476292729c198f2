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
