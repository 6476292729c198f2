/*
 * Implements VaultCrypto with the libsodium binding. It provides random salts and data keys,
 * Argon2id keys from passwords, and XChaCha20-Poly1305 sealing with empty associated data. seal
 * puts a fresh nonce in front of the ciphertext and open splits it off again, so one sealed array
 * carries everything but the key. The native library is loaded once per process, before any
 * instance is used.
 */
package app.garrinor.shared.vault

import com.ionspin.kotlin.crypto.LibsodiumInitializer
import com.ionspin.kotlin.crypto.aead.AeadCorrupedOrTamperedDataException
import com.ionspin.kotlin.crypto.aead.AuthenticatedEncryptionWithAssociatedData
import com.ionspin.kotlin.crypto.pwhash.PasswordHash
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_ALG_DEFAULT
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_MEMLIMIT_INTERACTIVE
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_OPSLIMIT_INTERACTIVE
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_SALTBYTES
import com.ionspin.kotlin.crypto.util.LibsodiumRandom
import java.util.Base64

/**
 * Data keys and derived keys are 32 bytes, the XChaCha20-Poly1305 key size. The nonce is 24 bytes
 * and the Poly1305 tag 16.
 */
private const val KEY_BYTES = 32
private const val NONCE_BYTES = 24
private const val TAG_BYTES = 16

/**
 * [VaultCrypto] on libsodium: Argon2id (`crypto_pwhash`) for password keys and
 * XChaCha20-Poly1305 for sealing. New keys are derived with [kdf], the interactive limits unless
 * told otherwise.
 */
@OptIn(ExperimentalUnsignedTypes::class)
class IonspinVaultCrypto(
    override val kdf: KdfParams = KdfParams(crypto_pwhash_OPSLIMIT_INTERACTIVE.toLong(), crypto_pwhash_MEMLIMIT_INTERACTIVE),
) : VaultCrypto {
    init {
        // Reading the lazy value runs its initialiser the first time, so libsodium is ready before
        // any other method runs.
        initSodium
    }

    override fun newSalt(): ByteArray = LibsodiumRandom.buf(crypto_pwhash_SALTBYTES).asByteArray()

    override fun newKey(): ByteArray = LibsodiumRandom.buf(KEY_BYTES).asByteArray()

    // The binding takes the password as a String, so only the caller's CharArray can be zeroed. It
    // hands libsodium String.length bytes of the UTF-8 form, which would cut a non-ASCII password
    // short: the Base64 of its UTF-8 bytes is ASCII, so every byte of it is hashed.
    override fun deriveKey(password: CharArray, salt: ByteArray, params: KdfParams): ByteArray =
        PasswordHash.pwhash(
            KEY_BYTES, Base64.getEncoder().encodeToString(String(password).toByteArray()), salt.asUByteArray(),
            params.ops.toULong(), params.mem, crypto_pwhash_ALG_DEFAULT,
        ).asByteArray()

    override fun seal(key: ByteArray, plain: ByteArray): ByteArray {
        val nonce = LibsodiumRandom.buf(NONCE_BYTES)
        val cipher = AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfEncrypt(
            plain.asUByteArray(), ubyteArrayOf(), nonce, key.asUByteArray(),
        )
        // The layout is the nonce, then the ciphertext with its tag, so 100 plain bytes seal to 24
        // + 100 + 16 = 140.
        return nonce.asByteArray() + cipher.asByteArray()
    }

    override fun open(key: ByteArray, sealed: ByteArray): ByteArray? {
        // Anything shorter than 40 bytes can't hold a nonce and a tag, and a wrong-sized key can't
        // be used. Both give null without calling libsodium.
        if (sealed.size < NONCE_BYTES + TAG_BYTES || key.size != KEY_BYTES) return null
        return try {
            AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                sealed.copyOfRange(NONCE_BYTES, sealed.size).asUByteArray(), ubyteArrayOf(),
                sealed.copyOfRange(0, NONCE_BYTES).asUByteArray(), key.asUByteArray(),
            ).asByteArray()
        } catch (_: AeadCorrupedOrTamperedDataException) {
            // A failed tag, from a wrong key or changed bytes, gives null. Other exceptions
            // propagate.
            null
        }
    }

    private companion object {
        // Loads the bundled native library once per process; the JVM binding initialises in place.
        val initSodium: Unit by lazy {
            if (!LibsodiumInitializer.isInitialized()) LibsodiumInitializer.initializeWithCallback {}
        }
    }
}
