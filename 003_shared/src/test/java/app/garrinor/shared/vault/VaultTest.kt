package app.garrinor.shared.vault

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class VaultTest {
    @TempDir
    lateinit var dir: Path

    private fun vault(clock: () -> Long = { 1_000L }) = Vault(dir.resolve("vault.json"), fastCrypto, clock)

    @Test
    fun `created vault locks, refuses a wrong password and opens with the right one`() {
        val v = vault()
        assertFalse(v.exists())
        v.create("hunter2".toCharArray())
        v.put("host", "h1", """{"name":"db"}""")
        v.lock()
        assertFalse(v.isUnlocked())
        assertFalse(Files.readString(dir.resolve("vault.json")).contains("\"name\""))

        val reopened = vault()
        assertEquals(UnlockResult.WrongPassword, reopened.unlock("hunter3".toCharArray()))
        assertFalse(reopened.isUnlocked())
        assertEquals(UnlockResult.Ok, reopened.unlock("hunter2".toCharArray()))
        assertEquals("""{"name":"db"}""", reopened.get("host", "h1")?.data)
        assertTrue(reopened.verifyPassword("hunter2".toCharArray()))
        assertFalse(reopened.verifyPassword("x".toCharArray()))
    }

    @Test
    fun `every character of a non-ASCII password counts`() {
        val v = vault()
        v.create("пароль".toCharArray())
        v.lock()
        assertEquals(UnlockResult.WrongPassword, v.unlock("парXYZ".toCharArray()))
        assertEquals(UnlockResult.Ok, v.unlock("пароль".toCharArray()))
    }

    @Test
    fun `a damaged file is corrupted, not a wrong password, and reset starts over`() {
        val v = vault()
        v.create("pw".toCharArray())
        v.lock()
        val file = dir.resolve("vault.json")
        val text = Files.readString(file)
        val body = Regex("\"body\":\"([^\"]+)\"").find(text)!!.groupValues[1]
        val flipped = (if (body[10] == 'A') 'B' else 'A')
        Files.writeString(file, text.replace(body, body.substring(0, 10) + flipped + body.substring(11)))
        assertEquals(UnlockResult.Corrupted, v.unlock("pw".toCharArray()))
        Files.writeString(file, "not a vault")
        assertEquals(UnlockResult.Corrupted, v.unlock("pw".toCharArray()))

        v.reset()
        assertFalse(v.exists())
        v.create("new".toCharArray())
        assertTrue(v.list().isEmpty())
    }

    @Test
    fun `password change re-keys the file and stamps its time`() {
        var now = 1_000L
        val v = vault { now }
        v.create("old".toCharArray())
        v.put("snippet", "s", "{}")
        assertEquals(1_000L, v.passwordChangedAt())
        now = 5_000L
        assertFalse(v.changePassword("wrong".toCharArray(), "new".toCharArray()))
        assertTrue(v.changePassword("old".toCharArray(), "new".toCharArray()))
        assertEquals(5_000L, v.passwordChangedAt())
        v.put("snippet", "t", "{}")
        v.lock()
        assertEquals(UnlockResult.WrongPassword, v.unlock("old".toCharArray()))
        assertEquals(UnlockResult.Ok, v.unlock("new".toCharArray()))
        assertEquals(2, v.list("snippet").size)
    }

    @Test
    fun `clear keeps what the predicate keeps and every write signals a change`() = runBlocking {
        val v = vault()
        v.create("pw".toCharArray())
        val signalled = launch { v.changes.first() }
        yield()
        v.put("host", "a", "{}")
        signalled.join()
        v.put("device", "b", "{}")
        v.clear { it.kind == "device" }
        assertEquals(listOf("b"), v.list().map { it.id })
        assertTrue(v.delete("device", "b"))
        assertNull(v.get("device", "b"))
    }
}
