/*
 * Checks importBackup end to end on two real vaults. It exports one vault as a password-protected
 * backup and imports it into another. A wrong password only sets the error text. A correct one
 * closes the dialog and merges the entries. Replace then leaves just the backup's entries.
 */
package app.garrinor.ui.settings

import androidx.compose.runtime.mutableStateOf
import app.garrinor.shared.vault.BackupImportMode
import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vault.KdfParams
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultBackupCodec
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_MEMLIMIT_MIN
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_OPSLIMIT_MIN
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ImportBackupTest {
    /**
     * libsodium's minimum password-hash limits keep each key derivation quick.
     */
    private val crypto = IonspinVaultCrypto(KdfParams(crypto_pwhash_OPSLIMIT_MIN.toLong(), crypto_pwhash_MEMLIMIT_MIN))

    private fun vault(dir: Path, name: String, time: Long) =
        Vault(dir.resolve(name), crypto) { time }.apply { create("pw".toCharArray()) }

    @Test
    fun `an encrypted backup refuses a wrong password, then merges and replaces into a fresh vault`(@TempDir dir: Path) = runBlocking {
        // The source's clock reads 2,000 and the target's 1,000. After the merge, h1 holds the
        // source's new rather than the target's old.
        val source = vault(dir, "a", 2_000L)
        source.put("host", "h1", "new")
        source.put("host", "h2", "two")
        val file = mutableStateOf<ByteArray?>(
            VaultBackupCodec.export(source, crypto, "pw".toCharArray(), true) { "stamp" }.encodeToByteArray(),
        )
        val target = vault(dir, "b", 1_000L)
        target.put("host", "h1", "old")
        target.put("host", "mine", "kept")
        val error = mutableStateOf("")
        val open = mutableStateOf(true)
        suspend fun import(password: String, mode: BackupImportMode) = importBackup(
            null, crypto, password.toCharArray(), "wrong password", "corrupted", file, error, target, mode,
            mutableStateOf(true), open,
        )

        import("nope", BackupImportMode.Merge)
        // A wrong password sets the given message, keeps the dialog open and leaves the target
        // untouched.
        assertEquals("wrong password", error.value)
        assertTrue(open.value)
        assertEquals("old", target.get("host", "h1")?.data)

        import("pw", BackupImportMode.Merge)
        assertFalse(open.value)
        // The merge keeps the target-only entry, mine, next to both backup entries.
        assertEquals(listOf("new", "kept", "two"), target.list().map { it.data })

        import("pw", BackupImportMode.Replace)
        // Replace drops mine, so only the backup's ids h1 and h2 remain.
        assertEquals(listOf("h1", "h2"), target.list().map { it.id })
    }
}
