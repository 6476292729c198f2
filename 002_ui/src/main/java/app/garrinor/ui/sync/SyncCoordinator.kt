package app.garrinor.ui.sync

import app.garrinor.shared.vault.VaultCrypto

private const val PUSH_DEBOUNCE_MS = 1500L

/** Watch reconnect backoff bounds: min seeds it, max caps the doubling. */
private const val WATCH_RETRY_MIN_MS = 1_000L
/**
 * Example: waits of 1s, 2s, 4s, 8s, 16s and 32s, then 60s from the seventh retry on.
 */
private const val WATCH_RETRY_MAX_MS = 60_000L

/** Retry backoff bounds for a failed sync: min seeds it, max caps the doubling. */
private const val SYNC_RETRY_MIN_MS = 5_000L
/**
 * Example: waits of 5s, 10s, 20s and 40s, then capped at 60s.
 */
private const val SYNC_RETRY_MAX_MS = 60_000L

/** A random device id: fresh salt bytes written as hex. */
internal fun randomDeviceId(crypto: VaultCrypto): String {
    val bytes = crypto.newSalt()
    return bytes.toHex()
}
