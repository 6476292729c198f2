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
    fun `an encrypted backup needs the master password and imports by merge and replace`() {
        val source = vault("a.json", 2_000L)
        source.put("host", "h1", "new")
        source.put("host", "h2", "two")
        val text = VaultBackupCodec.export(source, fastCrypto, "pw".toCharArray(), true) { "stamp" }

        assertEquals(BackupLoadResult.WrongPassword, VaultBackupCodec.load(text, fastCrypto, null))
        assertEquals(BackupLoadResult.WrongPassword, VaultBackupCodec.load(text, fastCrypto, "nope".toCharArray()))
        val backup = assertIs<BackupLoadResult.Ok>(VaultBackupCodec.load(text, fastCrypto, "pw".toCharArray())).backup
        assertEquals("stamp", backup.exportedAt)

        val target = vault("b.json", 1_000L)
        target.put("host", "h1", "old")
        target.put("host", "mine", "kept")
        assertEquals(2, applyBackup(target, backup, BackupImportMode.Merge))
        assertEquals("new", target.get("host", "h1")?.data)
        assertEquals(3, target.list().size)
        assertEquals(0, applyBackup(target, backup, BackupImportMode.Merge))

        assertEquals(2, applyBackup(target, backup, BackupImportMode.Replace))
        assertEquals(listOf("h1", "h2"), target.list().map { it.id })
    }

    @Test
    fun `a plain backup loads without a password and anything else is corrupted`() {
        val source = vault("a.json", 1L)
        source.put("snippet", "s", "{}")
        val text = VaultBackupCodec.export(source, fastCrypto, "pw".toCharArray(), false) { "t" }
        val ok = assertIs<BackupLoadResult.Ok>(VaultBackupCodec.load(text, fastCrypto, null))
        assertEquals(listOf("s"), ok.backup.records.map { it.id })

        assertEquals(BackupLoadResult.Corrupted, VaultBackupCodec.load("{\"format\":\"other\"}", fastCrypto, null))
        assertEquals(BackupLoadResult.Corrupted, VaultBackupCodec.load("garbage", fastCrypto, null))
    }
}
