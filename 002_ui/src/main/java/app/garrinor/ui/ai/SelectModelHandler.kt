package app.garrinor.ui.ai

private class SelectModelHandler(
    private val onSelect: (String) -> Unit,
    private val model: String,
) : () -> Unit {
    /**
     * Each call passes the same stored model to onSelect, so repeated clicks repeat the call.
     */
    override fun invoke() {
        onSelect(model)
    }
}
