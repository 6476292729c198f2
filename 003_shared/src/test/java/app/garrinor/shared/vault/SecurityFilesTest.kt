package app.garrinor.shared.vault

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import app.garrinor.shared.io.PrivateConfig
import app.garrinor.shared.text.MAX_NOTES_LENGTH
import app.garrinor.shared.text.capNotes

class SecurityFilesTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the security log returns the newest events first and keeps a bounded tail`() {
        var t = 0L
        val log = SecurityLog(dir.resolve("log"), { ++t }, keep = 3)
        SecurityEvent.Kind.entries.take(5).forEach(log::record)
        assertEquals(
            listOf(SecurityEvent(SecurityEvent.Kind.PasswordChanged, 5), SecurityEvent(SecurityEvent.Kind.Locked, 4)),
            SecurityLog(dir.resolve("log")).recent(2),
        )
        assertEquals(3, log.recent(10).size)
    }

    @Test
    fun `linked files read as text, missing ones as not found`() {
        val key = dir.resolve("id").also { Files.writeString(it, "KEY") }
        val files = SecretFileReader(maxBytes = 10)
        assertEquals(SecretFileResult.Ok("KEY"), files.read(key.toString()))
        assertEquals(SecretFileResult.NotFound, files.read(dir.resolve("id-cert.pub").toString()))
        Files.writeString(key, "x".repeat(11))
        assertEquals(SecretFileResult.Unreadable, files.read(key.toString()))
    }

    @Test
    fun `private files are owner-only and notes are capped`() {
        val out = dir.resolve("backup.json")
        PrivateConfig.writePrivateFile(out, "{}".toByteArray())
        PrivateConfig.writePrivateFile(out, "{1}".toByteArray())
        assertEquals("{1}", Files.readString(out))
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(out)))
        assertEquals(MAX_NOTES_LENGTH, capNotes("n".repeat(MAX_NOTES_LENGTH + 5)).length)
        assertEquals(MAX_NOTES_LENGTH - 1, capNotes("n".repeat(MAX_NOTES_LENGTH - 1) + "\uD83D\uDE00").length)
    }
}
