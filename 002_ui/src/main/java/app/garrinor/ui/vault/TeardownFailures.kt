/*
 * Lets every teardown step run. The first throwable is kept to be rethrown later, and later ones
 * are attached to it as suppressed.
 */
package app.garrinor.ui.vault

/**
 * Collects the failures of a teardown's independent steps: every [run] step runs even after an
 * earlier one threw, and [rethrowFirst] throws the first failure (later ones suppressed on it).
 */
class TeardownFailures {
    private var first: Throwable? = null

    /** Runs [block], keeping what it throws instead of letting it end the teardown. */
    fun run(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            val kept = first
            // Catching Throwable also keeps Errors and a step's CancellationException, so no step
            // can skip the ones after it.
            if (kept == null) first = e else kept.addSuppressed(e)
        }
    }

    fun rethrowFirst() {
        // Returns normally when no step threw.
        first?.let { throw it }
    }
}
