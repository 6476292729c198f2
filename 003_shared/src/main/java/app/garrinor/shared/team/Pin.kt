/*
 * Holds a peer's pinned fingerprint and decides when a seen fingerprint calls for a notice.
 */
package app.garrinor.shared.team

/** The fingerprint a peer's key was confirmed with, pinned at first confirmation. */
sealed interface Pin {
    data object None : Pin

    data class Pinned(val fingerprint: String) : Pin
}

/** A peer whose key no longer has the [pinned] fingerprint but [seen]. */
data class PinNotice(val pinned: String, val seen: String)

/** The notice to show when [fingerprint] differs from the one [pin] holds; null otherwise. */
fun pinNotice(pin: Pin, fingerprint: String): PinNotice? =
    (pin as? Pin.Pinned)?.takeIf { it.fingerprint != fingerprint }?.let { PinNotice(it.fingerprint, fingerprint) }
