/*
 * Tests TeamsCoordinator with accounts built by signedInAccount on one sync server. It covers team
 * creation, invites that stay sealed until accepted, scopes and shared records, role changes, and
 * member removal with key rotation. It also covers pinning when a peer's published key changes.
 * syncs keeps each account's SyncCoordinator by name so a test can reach its client and session,
 * and the last test drives TeamsView through the UI.
 */
package app.garrinor.ui.teams

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.garrinor.shared.team.AccountIdentity
import app.garrinor.shared.team.Pin
import app.garrinor.shared.team.TeamClient
import app.garrinor.shared.team.TeamMemberStatus
import app.garrinor.shared.team.TeamRole
import app.garrinor.shared.team.TeamScopeRef
import app.garrinor.shared.team.pinNotice
import app.garrinor.shared.vault.fastCrypto
import app.garrinor.stubs.sync.SyncStandInServer
import app.garrinor.ui.app.LocalSync
import app.garrinor.ui.app.LocalTeams
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.sync.SyncCoordinator
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class TeamsCoordinatorTest {
    @TempDir
    lateinit var dir: Path

    private val server = SyncStandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * account() fills this map, and the key-change test uses bob's entry to publish new keys for
     * him.
     */
    private val syncs = HashMap<String, SyncCoordinator>()

    @AfterTest
    fun stop() {
        scope.cancel()
        server.close()
    }

    /** An account of its own, signed in from its own data folder. */
    private suspend fun account(name: String): TeamsCoordinator {
        val (sync, teams) = signedInAccount(server, dir, name, scope)
        syncs[name] = sync
        return teams
    }

    private suspend fun until(check: () -> Boolean) = withTimeout(10_000) { while (!check()) delay(50) }

    @Test
    fun aMemberJoinsReadsASharedHostAndLosesTheKeysWhenRemoved() = runBlocking<Unit> {
        val a = account("alice")
        val b = account("bob")
        a.createTeam("Ops")
        val team = a.teams.value.single()
        assertEquals("Ops" to TeamRole.OWNER, team.name to team.role)

        // The fingerprint alice reads for bob is the one bob reads out of his own app.
        val preview = assertNotNull(a.previewPeerKey("bob"))
        assertEquals(b.ownFingerprint(), preview.fingerprint)
        // Nothing is pinned before the first invite, and inviting pins the previewed fingerprint.
        assertEquals(Pin.None, preview.pinned)
        a.invite(team.id, preview, TeamRole.MEMBER)
        assertEquals(Pin.Pinned(preview.fingerprint), a.peerPins(listOf("bob"))["bob"])

        // The invite reaches bob by the watch stream; its name stays sealed until he accepts.
        until { b.teams.value.isNotEmpty() }
        // Before accepting, bob's entry is INVITED and holds no team key.
        assertEquals(TeamMemberStatus.INVITED to false, b.teams.value.single().let { it.status to it.hasKey })
        b.accept(team.id)
        assertEquals("Ops", b.teams.value.single().name)

        a.createScope(team.id, "prod")
        // The ref pairs the team id with the id of its only scope.
        val ref = TeamScopeRef(team.id, a.teams.value.single().scopes.single().id)
        a.grantScope(team.id, ref.scopeId, "bob")
        a.vault.put("host", "h1", """{"label":"db-primary","address":"10.0.0.5"}""")
        a.shareRecord(ref, "host", "h1")
        b.refresh()
        // Bob refreshes and then syncs the team before reading. The result maps scope id to record
        // id to label, while the host address never appears in the server's snapshot.
        b.syncTeam(team.id)
        assertEquals(mapOf(ref.scopeId to mapOf("h1" to "db-primary")), b.sharedRecordNames(team.id))
        assertFalse("10.0.0.5" in server.snapshot())

        a.changeRole(team.id, "bob", TeamRole.VIEWER)
        b.refresh()
        assertEquals(TeamRole.VIEWER, b.teams.value.single().role)

        val before = a.teams.value.single()
        // Removing bob must not set an error, must raise both the team and the scope keyEpoch by
        // one, and must leave alice as the only member.
        a.removeMember(team.id, "bob")
        assertNull(a.error.value)
        val after = a.teams.value.single()
        assertEquals(before.keyEpoch + 1, after.keyEpoch)
        assertEquals(before.scopes.single().keyEpoch + 1, after.scopes.single().keyEpoch)
        assertEquals(listOf("alice"), after.members.map { it.accountId })

        // What is shared afterwards goes under the new key, which bob never received.
        a.vault.put("host", "h2", """{"label":"db-replica"}""")
        a.shareRecord(ref, "host", "h2")
        // Walks the server's JSON from teams to the team id, then scopes to the scope id, then
        // records to "host/h2". The keyEpoch stored there must equal the scope's new epoch.
        val stored = Json.parseToJsonElement(server.snapshot()).jsonObject["teams"]!!.jsonObject[team.id]!!.jsonObject["scopes"]!!
            .jsonObject[ref.scopeId]!!.jsonObject["records"]!!.jsonObject["host/h2"]!!.jsonObject
        assertEquals(after.scopes.single().keyEpoch, stored["keyEpoch"]!!.jsonPrimitive.long)
        b.refresh()
        b.syncTeam(team.id)
        // After removal, bob's refresh shows no team and his sync reads no shared names.
        assertEquals(emptyList(), b.teams.value)
        assertEquals(emptyMap(), b.sharedRecordNames(team.id))
    }

    @Test
    fun aDeclinedInviteDisappearsAndAChangedKeyIsShownAndLeftOut() = runBlocking<Unit> {
        val a = account("alice")
        val b = account("bob")
        a.createTeam("Ops")
        val teamId = a.teams.value.single().id
        a.invite(teamId, assertNotNull(a.previewPeerKey("bob")), TeamRole.MEMBER)
        b.refresh()
        // Declining empties bob's list at once, while alice learns of it by the watch stream, so
        // her member list is polled.
        b.decline(teamId)
        assertEquals(emptyList(), b.teams.value)
        until { a.teams.value.single().members.map { it.accountId } == listOf("alice") }

        // Bob's published key is swapped behind his back: alice is told, and seals nothing to it.
        val bobSync = syncs.getValue("bob")
        // New keys are published for bob directly through his sync client and session, so his
        // TeamsCoordinator never sees the change.
        TeamClient(bobSync.client!!).publishKeys(bobSync.session!!, AccountIdentity.fromDataKey(fastCrypto.newKey()).keys)
        val changed = assertNotNull(a.previewPeerKey("bob"))
        // A non-null pinNotice shows the fingerprint alice now previews differs from the one she
        // pinned.
        assertNotNull(pinNotice(changed.pinned, changed.fingerprint))
        a.createScope(teamId, "prod")
        a.grantScope(teamId, a.teams.value.single().scopes.single().id, "bob")
        // The grant is refused as RecipientKeyChanged and bob is added to refusedPeers, so nothing
        // is sealed to the new key.
        assertEquals(TeamsFailure.RecipientKeyChanged, a.error.value?.failure)
        assertTrue("bob" in a.refusedPeers.value)

        // Confirming pins the new fingerprint, which clears the notice and takes bob out of
        // refusedPeers.
        a.confirmPeer(changed)
        assertNull(pinNotice(a.peerPins(listOf("bob")).getValue("bob"), changed.fingerprint))
        assertFalse("bob" in a.refusedPeers.value)
    }

    @Test
    fun theViewShowsTheTeamItsScopeAndSharedHostAndCreatesATeam() = runComposeUiTest {
        // The setup suspends, so it runs under runBlocking before the view is mounted.
        val a = runBlocking {
            account("alice").apply {
                createTeam("Ops")
                val teamId = teams.value.single().id
                createScope(teamId, "prod")
                vault.put("host", "h1", """{"label":"db-primary"}""")
                shareRecord(TeamScopeRef(teamId, teams.value.single().scopes.single().id), "host", "h1")
            }
        }
        setContent {
            GarrinorTheme(ThemeMode.DAYBREAK) {
                CompositionLocalProvider(
                    LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols()),
                    LocalTeams provides a,
                    LocalSync provides syncs.getValue("alice"),
                ) { TeamsView() }
            }
        }
        // Waits up to 5 s each for the scope name, the shared host's label and the member id to be
        // drawn.
        listOf("prod", "db-primary", "alice").forEach { text ->
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        }
        onNodeWithText("Create team").performClick()
        onNodeWithContentDescription("Team name").performTextInput("Dev")
        onNodeWithTag("form.save").performClick()
        // The first wait is on the coordinator's state and the second on the drawn text, since the
        // UI updates after the state does.
        waitUntil(timeoutMillis = 5_000) { a.teams.value.any { it.name == "Dev" } }
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Dev")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("New scope name").performTextInput("staging")
        onNodeWithText("Add scope").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("staging")).fetchSemanticsNodes().isNotEmpty() }
        // The new scope landed in the first team, the one holding prod, not in the newly created
        // Dev.
        assertEquals(listOf("prod", "staging"), a.teams.value.first().scopes.map { it.name }.sorted())
    }
}
