/*
 * Tests host pattern matching, normalization of pattern lists, and parsing of CA keys from plain
 * public key lines and @cert-authority lines.
 */
package app.garrinor.shared.ssh

import kotlin.test.Test
import org.apache.sshd.common.config.keys.PublicKeyEntry
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HostPatternTest {
    @Test
    fun `patterns match by glob, port and negation`() {
        assertTrue(HostPattern.matches("*.example.com", "a.example.com", 22))
        // A bare pattern covers only port 22; any other port needs the bracketed [host]:port form.
        assertFalse(HostPattern.matches("*.example.com", "a.example.com", 2222))
        assertTrue(HostPattern.matches("[*.example.com]:2222", "a.example.com", 2222))
        // The negated entry wins even though the later glob matches. The glob's capital E also
        // shows that matching ignores case.
        assertFalse(HostPattern.matches("!bad.example.com, *.Example.com", "bad.example.com", 22))
        assertTrue(HostPattern.coversAnyHost(" a.example.com "))
        assertFalse(HostPattern.coversAnyHost("!a.example.com"))
        assertFalse(HostPattern.coversAnyHost("bad/pattern"))
        // Entries are trimmed and lowercased, and empty ones are dropped before joining with
        // commas.
        assertEquals("a.example.com,b", HostPattern.normalize(" A.example.com , ,b"))
    }

    @Test
    fun `CA keys are read from public key and cert-authority lines`() {
        val key = PublicKeyEntry.toString(newKeyPair().public)
        val plain = CaKeyParser.parse("$key my ca")!!
        assertNull(plain.hostPattern)
        assertEquals("my ca", plain.comment)
        assertTrue(plain.fingerprint.startsWith("SHA256:"))
        // An @cert-authority line carries a host pattern before the key.
        assertEquals("*.lab", CaKeyParser.parse("@cert-authority *.lab $key")?.hostPattern)
        // Key text that is not valid base64 gives null rather than an exception.
        assertNull(CaKeyParser.parse("ssh-ed25519 notbase64"))
    }
}
