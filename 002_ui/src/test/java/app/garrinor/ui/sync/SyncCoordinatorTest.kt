/*
 * Runs several SyncCoordinator instances, each with its own folder and vault, against one sync
 * server. The tests cover account setup, two-way record sync, pairing and revocation, erasing a
 * vault, and refused sign-ins. Each device() call acts as a separate device, and all of them run
 * on the shared test scope. until() polls for changes that arrive by the watch stream without an
 * explicit sync on the receiving side. stop() cancels the scope before closing the server, so no
 * coroutine is still working against it.
 */
package app.garrinor.ui.sync

import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.fastCrypto
import app.garrinor.shared.vault.putAs
import app.garrinor.stubs.sync.SyncStandInServer
import app.garrinor.ui.host.HOST_KIND
import app.garrinor.ui.host.HostManagerController
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class SyncCoordinatorTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A new server is started for every test instance, and JUnit makes one instance per test
     * method, so each test begins on an empty server.
     */
    private val server = SyncStandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterTest
    fun stop() {
        scope.cancel()
        server.close()
    }

    /** A device with its own data folder; its vault is created under [password] unless null. */
    private fun device(name: String, password: String?): SyncCoordinator {
        val folder = Files.createDirectories(dir.resolve(name))
        val vault = Vault(folder.resolve("vault.json"), fastCrypto)
        // A null password leaves the vault uncreated, which is the state a device joining by
        // pairing starts from.
        password?.let { vault.create(it.toCharArray()) }
        return SyncCoordinator(vault, fastCrypto, folder, deviceName = name, platform = "test", scope = scope)
    }

    private suspend fun SyncCoordinator.createAccount() =
        setUp(server.url, "alice", "account-pass".toCharArray(), createAccount = true)

    /**
     * Polls every 50 ms and fails with a timeout after 10 s.
     */
    private suspend fun until(check: () -> Boolean) = withTimeout(10_000) { while (!check()) delay(50) }

    @Test
    fun recordsFlowBothWaysBetweenTwoVaultsSealedFromTheServer() = runBlocking<Unit> {
        val a = device("a", "account-pass")
        a.vault.put("host", "h1", """{"label":"db-primary","address":"10.9.8.7"}""")
        a.createAccount()
        // The counts match one record sent and none taken, the single host put before
        // createAccount. The later Online("alice", 0, 1) is the reverse case, for a device that
        // only received a record.
        assertEquals(SyncStatus.Online("alice", 1, 0), a.status.value)

        // The second vault has its own password: it takes the account's only once agreed to.
        val b = device("b", "other-pass")
        var rekeyed = 0
        b.onVaultRekeyed = { rekeyed++ }
        b.vault.put("snippet", "s1", """{"command":"uptime-check"}""")
        // b's vault is under another password, so the sign-in stops at NeedsPasswordReplaceConfirm
        // instead of rekeying at once.
        b.setUp(server.url, "alice", "account-pass".toCharArray(), createAccount = false)
        assertIs<SyncStatus.NeedsPasswordReplaceConfirm>(b.status.value)
        // After confirming, b's vault is rekeyed to the account password (checked by
        // verifyPassword below), onVaultRekeyed fires exactly once, and a's h1 has been copied
        // over.
        b.confirmPasswordReplace()
        assertIs<SyncStatus.Online>(b.status.value)
        assertEquals(1, rekeyed, "the start drops the biometric key here")
        assertEquals(a.vault.get("host", "h1"), b.vault.get("host", "h1"))
        assertTrue(b.vault.verifyPassword("account-pass".toCharArray()))

        // syncNow returns a Job, and joining it makes sure b's snippet is in a's vault before the
        // assert.
        a.syncNow().join()
        assertEquals("""{"command":"uptime-check"}""", a.vault.get("snippet", "s1")?.data)

        // Changes go back by the watch stream alone; the newer edit wins.
        b.vault.put("host", "h1", """{"label":"db-renamed","address":"10.9.8.7"}""")
        b.vault.delete("snippet", "s1")
        // Only b syncs here, so a must receive the rename and the deletion by the watch stream,
        // which is why the check polls.
        b.runSync()
        until { a.vault.get("host", "h1")?.data?.contains("db-renamed") == true && a.vault.get("snippet", "s1") == null }

        // snapshot() gives the server's stored state as text, and none of the labels, addresses,
        // commands or the password may appear in it.
        val stored = server.snapshot()
        listOf("db-primary", "db-renamed", "10.9.8.7", "uptime-check", "account-pass").forEach {
            assertFalse(it in stored, "the server holds $it in the clear")
        }

        // Locking drops the session; unlocking brings it back from the saved sign-in.
        a.pauseForLock()
        a.vault.lock()
        assertEquals(SyncStatus.Configured(server.url, "alice"), a.status.value)
        a.vault.unlock("account-pass".toCharArray())
        a.resumeAfterUnlock().join()
        assertIs<SyncStatus.Online>(a.status.value)
    }

    @Test
    fun aHostTakenInWhileOpenShowsInTheListAndTheCountStays() = runBlocking<Unit> {
        val a = device("a", "account-pass")
        a.createAccount()
        val b = device("b", "account-pass")
        b.setUp(server.url, "alice", "account-pass".toCharArray(), createAccount = false)
        val hosts = HostManagerController(b.vault)
        // onRecordsTaken is wired to reload, so the controller's host list picks up records that
        // sync wrote into b's vault.
        b.onRecordsTaken = hosts::reload

        a.vault.putAs(HOST_KIND, "h1", Host("h1", "web", "10.0.0.1", 22, "root", ConnectionType.SSH))
        a.runSync()
        until { hosts.hosts.map { it.label } == listOf("web") }
        // What sync wrote is no local change: no empty run follows to write its counts over these.
        delay(2_000)
        // Online with zero sent and one taken. A later run triggered by sync's own write would
        // replace these counts, which the two-second wait would expose.
        assertEquals(SyncStatus.Online("alice", 0, 1), b.status.value)
    }

    @Test
    fun aDeviceJoinsByPairingOnceAndIsRefusedAfterRevoke() = runBlocking<Unit> {
        val a = device("a", "account-pass")
        a.vault.put("host", "h1", """{"label":"web"}""")
        a.createAccount()
        // startPairing returns a PairingStart, and the Ready case carries an offer with both a
        // code and a link.
        val offer = assertIs<PairingStart.Ready>(a.startPairing()).offer

        val c = device("c", null)
        // A null result means the join worked: c had no vault, now has one under its own password,
        // and holds a's records.
        assertNull(c.joinByPairing(offer.code, server.url, "c-password".toCharArray()))
        assertIs<SyncStatus.Online>(c.status.value)
        assertEquals("""{"label":"web"}""", c.vault.get("host", "h1")?.data)
        assertTrue(c.vault.verifyPassword("c-password".toCharArray()))

        val d = device("d", null)
        // A short code is rejected as malformed.
        assertEquals(SyncFailureReason.PairingCodeMalformed, d.joinByPairing("ABCD", server.url, "x".toCharArray()))
        // The link form is accepted as well-formed with no server address given, but this offer
        // was already used by c, so it is refused as invalid.
        assertEquals(SyncFailureReason.PairingCodeInvalid, d.joinByPairing(offer.link, null, "d-password".toCharArray()))
        // Failed joins leave no vault behind on d.
        assertFalse(d.vault.exists())

        val devices = a.listDevices()
        assertEquals(listOf("a", "c"), devices.map { it.name })
        // current is true only for the device that asks, here a.
        assertEquals(listOf(true, false), devices.map { it.current })
        val cId = devices.single { !it.current }.id
        assertTrue(a.revokeDevice(cId))
        assertTrue(a.listDevices().single { it.id == cId }.revoked)
        c.runSync()
        // Once revoked, c's next sync fails as Unauthorized and its device list comes back empty.
        assertEquals(SyncStatus.Failed(SyncFailureReason.Unauthorized), c.status.value)
        assertEquals(emptyList(), c.listDevices())

        // Locked and erased, it joins again as a fresh folder does: what it synced before is no deletion.
        c.pauseForLock()
        c.vault.reset()
        // The first offer is spent, so a fresh one is taken from a for c's second join.
        assertNull(c.joinByPairing(assertIs<PairingStart.Ready>(a.startPairing()).offer.code, server.url, "c-new".toCharArray()))
        assertIs<SyncStatus.Online>(c.status.value)
        assertEquals("""{"label":"web"}""", c.vault.get("host", "h1")?.data)
        // a still holds h1 after syncing, so c's rejoin deleted nothing on the account.
        a.runSync()
        assertEquals("""{"label":"web"}""", a.vault.get("host", "h1")?.data)
    }

    @Test
    fun aSignInAfterAnEraseTakesTheAccountsRecordsBack() = runBlocking<Unit> {
        val a = device("a", "account-pass")
        a.vault.put("host", "h1", """{"label":"web"}""")
        a.createAccount()
        val b = device("b", "account-pass")
        b.setUp(server.url, "alice", "account-pass".toCharArray(), createAccount = false)

        // The erase takes the link and what it synced along; a new vault then signs in again from
        // the sync offer, which comes before the unlocked app resumes sync.
        a.pauseForLock()
        a.vault.reset()
        // forgetAfterReset drops the saved sign-in, leaving sync Disabled until setUp is called
        // again.
        a.forgetAfterReset().join()
        assertEquals(SyncStatus.Disabled, a.status.value)
        a.vault.create("account-pass".toCharArray())
        a.setUp(server.url, "alice", "account-pass".toCharArray(), createAccount = false)
        // Zero sent and one taken: the new empty vault received h1 back from the account.
        assertEquals(SyncStatus.Online("alice", 0, 1), a.status.value)
        // Resuming after setUp keeps the session Online instead of starting it over.
        a.resumeAfterUnlock().join()
        assertIs<SyncStatus.Online>(a.status.value)
        b.runSync()
        assertEquals("""{"label":"web"}""", b.vault.get("host", "h1")?.data)
    }

    @Test
    fun aWrongPasswordOrATakenAccountIsRefused() = runBlocking<Unit> {
        device("a", "account-pass").createAccount()

        val b = device("b", "b-password")
        b.setUp(server.url, "alice", "not-the-password".toCharArray(), createAccount = false)
        // A wrong account password fails as Unauthorized, saves no config, and leaves b's own
        // vault password unchanged.
        assertEquals(SyncFailureReason.Unauthorized, assertIs<SyncStatus.Failed>(b.status.value).reason)
        assertNull(b.savedConfig)
        assertTrue(b.vault.verifyPassword("b-password".toCharArray()))

        // Creating an id that already exists fails as AccountExists, and signing in to an unknown
        // id fails as AccountNotFound.
        b.setUp(server.url, "alice", "b-password".toCharArray(), createAccount = true)
        assertEquals(SyncFailureReason.AccountExists, assertIs<SyncStatus.Failed>(b.status.value).reason)
        b.setUp(server.url, "nobody", "b-password".toCharArray(), createAccount = false)
        assertEquals(SyncFailureReason.AccountNotFound, assertIs<SyncStatus.Failed>(b.status.value).reason)
    }
}
