/*
 * Tests that ssh_config text becomes a list of concrete hosts. Wildcard Host patterns and Match
 * blocks are returned as skipped, keeping their header text.
 */
package app.garrinor.shared.ssh

import kotlin.test.Test
import kotlin.test.assertEquals

class SshConfigParserTest {
    @Test
    fun `hosts take the first value of each setting, patterns and Match blocks are skipped`() {
        val result = SshConfigParser.parse(
            """
            User everyone
            # a comment
            Host web db
                HostName 10.0.0.5
                Port=2222
            Host db
                User postgres
                ProxyJump bastion
            Host *.internal
                IdentityFile ~/.ssh/internal
            Host bastion
                HostName bastion.example.com
            Match exec "true"
                User nobody
            """.trimIndent(),
        )
        // The first value wins. The top-level User everyone comes before db's User postgres, so
        // postgres is ignored, while db still gets ProxyJump bastion. Port=2222 shows the equals
        // form is accepted, and bastion falls back to port 22.
        assertEquals(
            listOf(
                SshConfigHost("web", "10.0.0.5", 2222, "everyone", null, null),
                SshConfigHost("db", "10.0.0.5", 2222, "everyone", null, "bastion"),
                SshConfigHost("bastion", "bastion.example.com", 22, "everyone", null, null),
            ),
            result.hosts,
        )
        assertEquals(listOf("*.internal", "Match exec \"true\""), result.skipped)
    }
}
