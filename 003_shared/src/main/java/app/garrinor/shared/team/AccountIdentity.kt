/*
 * Derives this account's sealed-box and signing key pairs from the shared data key, so every
 * device computes the same identity. It also seals data to another account and fingerprints a pair
 * of public keys. Every entry point touches the lazy libsodium initializer before its first use.
 */
package app.garrinor.shared.team

import com.ionspin.kotlin.crypto.LibsodiumInitializer
import com.ionspin.kotlin.crypto.box.Box
import com.ionspin.kotlin.crypto.generichash.GenericHash
import com.ionspin.kotlin.crypto.signature.Signature

/**
 * This account's key pairs, derived from the account's data key, which every device of the
 * account shares, so all its devices hold the same identity without sending it anywhere.
 */
@OptIn(ExperimentalUnsignedTypes::class)
class AccountIdentity private constructor(private val sharingSecret: ByteArray, val keys: PeerKeys) {
    /**
     * Recomputed on each read from both public keys.
     */
    val fingerprint: String get() = accountKeyFingerprint(keys.sharing, keys.signing)

    /** What [sealTo] sealed to this account; null when it was sealed to another or is damaged. */
    fun open(envelope: ByteArray): ByteArray? = runCatching {
        // Opening needs both the public and the secret sharing key. Any failure yields null.
        Box.sealOpen(envelope.asUByteArray(), keys.sharing.asUByteArray(), sharingSecret.asUByteArray()).asByteArray()
    }.getOrNull()

    companion object {
        fun fromDataKey(dataKey: ByteArray): AccountIdentity {
            // Touching the lazy value makes sure libsodium is initialized before any key work.
            sodium
            // The two context strings give unrelated seeds from the same data key, so the box and
            // signing pairs differ.
            val box = Box.seedKeypair(seed(dataKey, "garrinor team sharing"))
            val sign = Signature.seedKeypair(seed(dataKey, "garrinor team signing"))
            return AccountIdentity(box.secretKey.asByteArray(), PeerKeys(box.publicKey.asByteArray(), sign.publicKey.asByteArray()))
        }

        // Keyed generic hash of the context string under the data key, producing 32 bytes of seed.
        private fun seed(key: ByteArray, context: String): UByteArray =
            GenericHash.genericHash(context.encodeToByteArray().asUByteArray(), 32, key.asUByteArray())
    }
}

/** [plain] sealed (anonymous sealed box) to [recipient]'s sharing key. */
@OptIn(ExperimentalUnsignedTypes::class)
fun sealTo(recipient: PeerKeys, plain: ByteArray): ByteArray {
    sodium
    return Box.seal(plain.asUByteArray(), recipient.sharing.asUByteArray()).asByteArray()
}

/** Both public keys hashed, as 8 dash-joined groups of 4 hex digits for reading aloud. */
@OptIn(ExperimentalUnsignedTypes::class)
fun accountKeyFingerprint(sharing: ByteArray, signing: ByteArray): String {
    sodium
    // A 16-byte hash gives 32 hex digits, grouped as 8 groups of 4. A byte 0x0a is padded to "0a".
    return GenericHash.genericHash((sharing + signing).asUByteArray(), 16)
        .joinToString("") { it.toString(16).padStart(2, '0') }.chunked(4).joinToString("-")
}

/**
 * A lazy Unit, so initialization runs at most once per process.
 */
private val sodium: Unit by lazy {
    if (!LibsodiumInitializer.isInitialized()) LibsodiumInitializer.initializeWithCallback {}
}
