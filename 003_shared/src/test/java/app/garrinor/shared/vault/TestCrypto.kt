package app.garrinor.shared.vault

import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_MEMLIMIT_MIN
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_OPSLIMIT_MIN

/** The real libsodium crypto at the lowest password-hash limits, so tests stay quick. */
internal val fastCrypto = IonspinVaultCrypto(KdfParams(crypto_pwhash_OPSLIMIT_MIN.toLong(), crypto_pwhash_MEMLIMIT_MIN))
