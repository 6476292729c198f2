package app.garrinor.shared.vault

import java.nio.file.Path
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertIs

class VaultBackupCodecTest {
    @TempDir
    lateinit var dir: Path

    private fun vault(name: String, time: Long) =
        Vault(dir.resolve(name), fastCrypto) { time }.apply { create("pw".toCharArray()) }

    @Test
    fun `a plain backup loads without a password, an encrypted one only with it, anything else is corrupted`() {
        val source = vault("a.json", 1L)
        source.put("snippet", "s", "{}")
        val text = VaultBackupCodec.export(source, fastCrypto, "pw".toCharArray(), false) { "t" }
        val ok = assertIs<BackupLoadResult.Ok>(VaultBackupCodec.load(text, fastCrypto, null))
        assertEquals(listOf("s"), ok.backup.records.map { it.id })
        val sealed = VaultBackupCodec.export(source, fastCrypto, "pw".toCharArray(), true) { "t" }
        assertEquals(BackupLoadResult.WrongPassword, VaultBackupCodec.load(sealed, fastCrypto, null))
        assertEquals(ok, VaultBackupCodec.load(sealed, fastCrypto, "pw".toCharArray()))

        assertEquals(BackupLoadResult.Corrupted, VaultBackupCodec.load("{\"format\":\"other\"}", fastCrypto, null))
        assertEquals(BackupLoadResult.Corrupted, VaultBackupCodec.load("garbage", fastCrypto, null))
    }
}
