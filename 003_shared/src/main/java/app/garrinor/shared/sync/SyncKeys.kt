/*
 * Seals and opens the account's data key under a key derived from a secret. The result is a JSON
 * string that carries the KDF limits and salt with the ciphertext.
 */
package app.garrinor.shared.sync

import app.garrinor.shared.vault.KdfParams
import app.garrinor.shared.vault.VaultCrypto
import app.garrinor.shared.vault.b64
import app.garrinor.shared.vault.unb64
import kotlinx.serialization.Serializable

/**
 * A data key sealed under a key derived from a secret (the account password, or the secret half
 * of a pairing code): the derivation limits and salt travel with it, so any device opens it.
 */
@Serializable
private data class SealedKey(val ops: Long, val mem: Int, val salt: String, val key: String)

/** [dataKey] sealed under [secret] with a fresh salt, as the opaque string the server keeps. */
fun sealDataKey(crypto: VaultCrypto, secret: CharArray, dataKey: ByteArray): String =
    sealDataKey(crypto, secret, dataKey, crypto.newSalt())

/** What [sealDataKey] sealed, or null when [secret] is not the one it was sealed with or [sealed] is damaged. */
fun openDataKey(crypto: VaultCrypto, secret: CharArray, sealed: String): ByteArray? = runCatching {
    val s = syncJson.decodeFromString(SealedKey.serializer(), sealed)
    /**
     * Derives with the limits stored in the string, not crypto.kdf, so a key sealed under other
     * limits still opens.
     */
    val key = crypto.deriveKey(secret, s.salt.unb64(), KdfParams(s.ops, s.mem))
    /**
     * The derived key is zeroed after use. Any exception in parsing, derivation or opening yields
     * null through runCatching.
     */
    crypto.open(key, s.key.unb64()).also { key.fill(0) }
}.getOrNull()

private fun sealDataKey(crypto: VaultCrypto, secret: CharArray, dataKey: ByteArray, salt: ByteArray): String {
    val key = crypto.deriveKey(secret, salt, crypto.kdf)
    val sealed = crypto.seal(key, dataKey).also { key.fill(0) }
    return syncJson.encodeToString(SealedKey.serializer(), SealedKey(crypto.kdf.ops, crypto.kdf.mem, salt.b64(), sealed.b64()))
}
