/*
 * Tests host management without UI. The connection form builds drafts that HostManagerController
 * saves, CredentialManagerController stores their credentials, and both persist in an encrypted
 * vault. It covers editing, duplicating and regrouping hosts across a vault reopen, form
 * validation and port defaults, and live connection tests against a loopback SSH server with a
 * password and with a generated key. It also covers importing ssh_config and rdp files.
 * `testVault` is shared with other tests in the package.
 */
package app.garrinor.ui.host

import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.ssh.SshConfigParser
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vault.KdfParams
import app.garrinor.shared.vault.SshKeyGenerator
import app.garrinor.shared.vault.SshKeyType
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.sshPublicKeyLine
import app.garrinor.ui.connection.ConnectionTestController
import app.garrinor.ui.connection.ConnectionTestProblem
import app.garrinor.ui.connection.ConnectionTestStatus
import app.garrinor.ui.connection.toSshAuth
import app.garrinor.ui.connection.toTarget
import app.garrinor.ui.connection.until
import app.garrinor.ui.identity.CredentialManagerController
import app.garrinor.ui.vault.saveGeneratedKey
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_MEMLIMIT_MIN
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_OPSLIMIT_MIN
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Uses the minimum password-hashing limits so vault creation and unlock stay fast, with the vault
 * kept as vault.json under `dir`.
 */
internal fun testVault(dir: Path) =
    Vault(dir.resolve("vault.json"), IonspinVaultCrypto(KdfParams(crypto_pwhash_OPSLIMIT_MIN.toLong(), crypto_pwhash_MEMLIMIT_MIN)))

/** A form for an SSH host of [server] logging in with [password], as the modal fills it. */
private fun sshForm(server: TestSshServer, password: String) = NewConnectionFormState.forSection(HostSection.Connections).apply {
    name = "web"
    address = "127.0.0.1"
    port = server.port.toString()
    username = "user"
    this.password = password
}

class HostsTest {
    @TempDir
    lateinit var dir: Path
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and the scope is cancelled
     * after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    @Test
    fun `hosts are created, edited, duplicated, regrouped and deleted, and survive reopening the vault`() {
        val vault = testVault(dir).apply { create("pw".toCharArray()) }
        val hosts = HostManagerController(vault)
        val credentials = CredentialManagerController(vault)
        val form = NewConnectionFormState.forSection(HostSection.Connections).apply {
            name = "db"
            address = "10.0.0.5"
            username = "root"
            password = "s3cret"
            group = "lab"
            // `addTag` splits one entry on commas and drops the # prefix, giving prod and db as
            // the assertion below expects.
            addTag("prod, #db")
        }
        // `resolveCredentialId` saves the typed password as a new credential and returns its id,
        // which `toDraft` puts on the host; a null id means a new host.
        val created = hosts.save(form.toDraft(null, form.resolveCredentialId(credentials::save)))
        assertEquals(listOf("prod", "db"), created.tags)
        // No port was typed, so the SSH default of 22 applies.
        assertEquals(22, created.port)
        assertEquals(CredentialSecret.Password("s3cret"), credentials.find(created.credentialId)?.secret)

        val edit = NewConnectionFormState.fromHost(created).apply { port = "2222" }
        // A loaded host already has a credential, so the form reopens in EXISTING mode rather than
        // asking for a password.
        assertEquals(AuthMode.EXISTING, edit.authMode)
        val edited = hosts.save(edit.toDraft(created.id, edit.resolveCredentialId(credentials::save)))
        // Editing keeps the id and the credential, and only the port differs.
        assertEquals(created.copy(port = 2222), edited)
        val copy = NewConnectionFormState.duplicateOf(edited, "db (copy)")
        val duplicate = hosts.save(copy.toDraft(null, copy.resolveCredentialId(credentials::save)))
        // The duplicate gets a new id but shares the original's credential.
        assertTrue(duplicate.id != edited.id && duplicate.credentialId == edited.credentialId)
        hosts.renameGroup("lab", "core")
        hosts.delete(duplicate.id)

        // Locking and reopening from disk shows that the rename from lab to core and the delete
        // were persisted.
        vault.lock()
        val reopened = testVault(dir)
        reopened.unlock("pw".toCharArray())
        val again = HostManagerController(reopened)
        assertEquals(listOf(edited.copy(group = "core")), again.hosts)
        again.deleteGroup("core")
        // Deleting a group keeps its hosts and leaves them with no group.
        assertNull(again.hosts.single().group)
    }

    @Test
    fun `the form checks what a host needs and keeps a typed port across type changes`() {
        val form = NewConnectionFormState.forSection(HostSection.Connections)
        assertEquals(ConnectionType.SSH, form.connectionType)
        form.address = "h"
        assertFalse(form.canSave, "an SSH host needs its user")
        form.username = "u"
        assertTrue(form.canSave)
        // Switching to TELNET changes the untouched default port to 23.
        form.connectionType = ConnectionType.TELNET
        assertEquals("23", form.port)
        form.port = "2323"
        form.connectionType = ConnectionType.SSH
        // A typed port survives the switch back to SSH.
        assertEquals("2323", form.port)
        // 70000 is above the highest TCP port, 65535, so saving is blocked.
        form.port = "70000"
        assertFalse(form.canSave)
        form.connectionType = ConnectionType.SERIAL
        // For SERIAL, the port field takes a value outside the TCP range and saving is still
        // allowed.
        form.port = "115200"
        assertTrue(form.canSave, "a baud rate is no port")
        form.authMode = AuthMode.EXISTING
        assertFalse(form.canSave, "no credential picked")
        // The Terminal section leaves the connection type unset.
        assertNull(NewConnectionFormState.forSection(HostSection.Terminal).connectionType)
    }

    @Test
    fun `a saved password connects, a bad one is reported, and a generated key logs in`() = runBlocking {
        TestSshServer().use { server ->
            val vault = testVault(dir).apply { create("pw".toCharArray()) }
            val hosts = HostManagerController(vault)
            val credentials = CredentialManagerController(vault)
            // Connection tests run on the class scope and report their progress through `status`.
            val tester = ConnectionTestController(TestTransport(dir).transport, scope)
            // Each call saves a fresh host with its own password credential and returns the status
            // once the test finishes.
            fun testHost(password: String): ConnectionTestStatus {
                val form = sshForm(server, password)
                val host = hosts.save(form.toDraft(null, form.resolveCredentialId(credentials::save)))
                tester.test(host.toTarget(), credentials.useForConnect(host.credentialId)!!.toSshAuth())
                // `until` polls until the test leaves Running.
                until("tested") { tester.status !is ConnectionTestStatus.Running }
                return tester.status
            }
            assertIs<ConnectionTestStatus.Success>(testHost("secret"))
            // A wrong password is reported as AuthenticationFailed, not as a generic failure.
            assertEquals(ConnectionTestStatus.Failure(ConnectionTestProblem.AuthenticationFailed), testHost("wrong"))

            var keyId = ""
            // The callback receives the id of the saved key credential.
            saveGeneratedKey(credentials, "laptop", SshKeyGenerator(), SshKeyType.ED25519) { keyId = it }
            val secret = credentials.find(keyId)!!.secret as CredentialSecret.PrivateKey
            // The public key is derived from the stored private key PEM, so the server can accept
            // exactly this key.
            val installed = PublicKeyEntry.parsePublicKeyEntry(sshPublicKeyLine(secret.privateKeyPem))
                .resolvePublicKey(null, emptyMap(), PublicKeyEntryResolver.FAILING)
            // From here on the server admits only that key.
            server.server.setPublickeyAuthenticator { _, key, _ -> KeyUtils.compareKeys(key, installed) }
            // The password is empty because the host logs in with the existing key credential.
            val form = sshForm(server, "").apply {
                authMode = AuthMode.EXISTING
                existingCredentialId = keyId
            }
            val host = hosts.save(form.toDraft(null, form.resolveCredentialId(credentials::save)))
            // In EXISTING mode the host points at the picked key, and no new credential is made.
            assertEquals(keyId, host.credentialId)
            tester.test(host.toTarget(), credentials.useForConnect(host.credentialId)!!.toSshAuth())
            until("key login tested") { tester.status !is ConnectionTestStatus.Running }
            assertIs<ConnectionTestStatus.Success>(tester.status)
        }
    }

    @Test
    fun `an ssh_config and an rdp file import as hosts`() {
        val vault = testVault(dir).apply { create("pw".toCharArray()) }
        val hosts = HostManagerController(vault)
        val credentials = CredentialManagerController(vault)
        val parsed = SshConfigParser.parse(
            """
            Host web
              HostName 10.0.0.7
              User deploy
              Port 2200
              IdentityFile ~/.ssh/id_web
              ProxyJump bastion
            Host bastion
              HostName bastion.example.com
              IdentityFile ~/.ssh/id_web
            """.trimIndent(),
        )
        // The import resolves ProxyJump bastion to the id of the imported bastion host.
        val imported = importSshConfigHosts(parsed.hosts, hosts, credentials).associateBy { it.label }
        val web = imported.getValue("web")
        assertEquals(listOf("10.0.0.7", "deploy", "2200"), listOf(web.address, web.username, web.port.toString()))
        assertEquals(imported.getValue("bastion").id, web.jumpHostId)
        assertEquals(web.credentialId, imported.getValue("bastion").credentialId, "one credential per key file")
        val key = credentials.find(web.credentialId)!!.secret as CredentialSecret.KeyFile
        // The ~ in IdentityFile is expanded to the user's home directory.
        assertEquals(System.getProperty("user.home") + "/.ssh/id_web", key.privateKeyRef)
        assertEquals(web, hosts.find(web.id))

        // The rdp file name gives the label. The full address splits into host and port, and the
        // domain-qualified username splits into domain and user.
        val rdp = parseRdpFile("office.rdp", "full address:s:desk.example.com:3390\r\nusername:s:CORP\\ann\r\nscreen mode id:i:2\r\n")!!
        val saved = hosts.save(rdp)
        assertEquals(
            listOf("office", "desk.example.com", "3390", "ann", "CORP", "RDP"),
            listOf(saved.label, saved.address, saved.port.toString(), saved.username, saved.domain, saved.connectionType.name),
        )
        // Without a full address line, the parse returns null.
        assertNull(parseRdpFile("empty.rdp", "username:s:ann"))
    }
}
