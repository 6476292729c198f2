package app.garrinor.ui.ai

/** Yields null for every item. */
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Its result is Any?, so it does not fit the non-null key type ItemKeyAt takes.
     */
    override fun invoke(item: Any?): Any? = null
}
