package app.garrinor.ui.known

/**
 * Outcome of adding a CA from the known-hosts Certificate Authorities
 * section.
 */
sealed interface AddCaResult {
    /** CA was added under [id]. */
    data class Added(val id: String) : AddCaResult
    /** Pasted key was not valid. */
    data object InvalidKey : AddCaResult
    /** Pattern field was left empty. */
    data object MissingPattern : AddCaResult
    /** Pattern was not valid. */
    data object InvalidPattern : AddCaResult
    /** Same CA already stored. */
    data object Duplicate : AddCaResult
    /** CA could not be stored. */
    data object NotStored : AddCaResult
}
