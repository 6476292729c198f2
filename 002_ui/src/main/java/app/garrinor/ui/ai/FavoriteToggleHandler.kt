package app.garrinor.ui.ai

private class FavoriteToggleHandler(
    private val onToggleFavorite: (String) -> Unit,
    private val model: String,
) : (Boolean) -> Unit {
    /**
     * The checked value is ignored, so onToggleFavorite receives only model and must flip the favorite
     * state itself.
     */
    override fun invoke(checked: Boolean) {
        onToggleFavorite(model)
    }
}
