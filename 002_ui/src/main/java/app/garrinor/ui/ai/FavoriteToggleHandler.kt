package app.garrinor.ui.ai

private class FavoriteToggleHandler(
    private val onToggleFavorite: (String) -> Unit,
    private val m: String,
) : (Boolean) -> Unit {
    /**
     * The checked value is ignored, so onToggleFavorite receives only m and must flip the favorite
     * state itself.
     */
    override fun invoke(checked: Boolean) {
        onToggleFavorite(m)
    }
}
