package app.garrinor.ui.ai

private class SelectModelHandler(
    private val onSelect: (String) -> Unit,
    private val m: String,
) : () -> Unit {
    /**
     * Each call passes the same stored m to onSelect, so repeated clicks repeat the call.
     */
    override fun invoke() {
        onSelect(m)
    }
}
