/*
 * Defines the crypto primitives the vault needs, plus two helpers that seal and open bytes under a
 * master password. sealWithPassword draws a salt, derives a key with the current kdf and seals.
 * openWithPassword derives the key again from the stored salt and limits, then opens. Callers must
 * keep the salt and KdfParams together with the sealed bytes.
 */
package app.garrinor.shared.vault

import kotlinx.serialization.Serializable

/** The limits a key is derived from a password with; stored beside whatever that key protects. */
@Serializable
data class KdfParams(val ops: Long, val mem: Int)

/**
 * The primitives the vault rests on: a password hash that turns a master password into a key, an
 * authenticated cipher for records, and random bytes.
 */
interface VaultCrypto {
    /** The limits new password keys are derived with. */
    val kdf: KdfParams

    /** A fresh random salt for [deriveKey]. */
    fun newSalt(): ByteArray

    /** A fresh random 32-byte key. */
    fun newKey(): ByteArray

    /** The 32-byte key that [password] gives with [salt] under [params]. */
    fun deriveKey(password: CharArray, salt: ByteArray, params: KdfParams): ByteArray

    /** [plain] encrypted and authenticated under [key], with its nonce in front. */
    fun seal(key: ByteArray, plain: ByteArray): ByteArray

    /** What [seal] sealed, or null when [sealed] was sealed under another key or was altered. */
    fun open(key: ByteArray, sealed: ByteArray): ByteArray?
}

/** [plain] sealed under a key from [password] and a fresh salt, under [VaultCrypto.kdf]: the salt and the sealed bytes. */
internal fun VaultCrypto.sealWithPassword(password: CharArray, plain: ByteArray): Pair<ByteArray, ByteArray> {
    val salt = newSalt()
    val key = deriveKey(password, salt, kdf)
    // The derived key is zeroed after use; the salt is returned because the key can only be
    // rebuilt with it.
    return (salt to seal(key, plain)).also { key.fill(0) }
}

/** What [sealWithPassword] sealed, or null when [password] is not the one it was sealed with. */
internal fun VaultCrypto.openWithPassword(password: CharArray, salt: ByteArray, params: KdfParams, sealed: ByteArray): ByteArray? {
    val key = deriveKey(password, salt, params)
    // params come from the caller, so data sealed under older limits still opens.
    return open(key, sealed).also { key.fill(0) }
}
