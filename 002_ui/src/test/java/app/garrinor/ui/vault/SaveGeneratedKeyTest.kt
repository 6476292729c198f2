package app.garrinor.ui.vault

import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vault.KdfParams
import app.garrinor.shared.vault.SshKeyGenerator
import app.garrinor.shared.vault.SshKeyType
import app.garrinor.shared.vault.Vault
import app.garrinor.ui.identity.CredentialManagerController
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_MEMLIMIT_MIN
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_OPSLIMIT_MIN
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class SaveGeneratedKeyTest {
    @Test
    fun `a generated key is stored as a private-key credential and selected`(@TempDir dir: Path) = runBlocking {
        val vault = Vault(dir.resolve("v"), IonspinVaultCrypto(KdfParams(crypto_pwhash_OPSLIMIT_MIN.toLong(), crypto_pwhash_MEMLIMIT_MIN)))
        vault.create("abcd".toCharArray())
        val credentials = CredentialManagerController(vault)
        var selected = ""
        saveGeneratedKey(credentials, "laptop", SshKeyGenerator(), SshKeyType.ED25519) { selected = it }

        val saved = credentials.credentials.single()
        assertEquals(selected, saved.id)
        assertEquals("laptop", saved.label)
        val secret = assertIs<CredentialSecret.PrivateKey>(credentials.useForConnect(selected)?.secret)
        assertTrue(secret.privateKeyPem.startsWith("-----BEGIN OPENSSH PRIVATE KEY-----"))
    }
}
