package app.garrinor.ui.sync

/**
 * What the Settings → Sync account card renders. A plain data class, so it can be built and
 * checked without composing the card.
 */
data class AccountCardModel(
    /** Monogram shown in the card's avatar. */
    val initials: String,
    /** Main line of the card. */
    val title: String,
    /** Secondary line of the card. */
    val subtitle: String,
    val connected: Boolean,
    val linked: Boolean,
) {
    /** True when the device is neither connected nor linked. */
    val localOnly: Boolean get() = !connected && !linked
}
