/*
 * Checks the update notice controller against a local release feed. A newer version is shown,
 * dismissed and stored in the vault's update settings, while the current version clears the stored
 * one. It also checks the version comparison that decides what counts as newer.
 */
package app.garrinor.ui.update

import app.garrinor.shared.update.CURRENT_VERSION
import app.garrinor.shared.update.UpdateSettingsStore
import app.garrinor.shared.update.compareVersions
import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vault.KdfParams
import app.garrinor.shared.vault.Vault
import app.garrinor.stubs.update.ReleaseFeed
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_MEMLIMIT_MIN
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_OPSLIMIT_MIN
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UpdateNoticeTest {
    /**
     * The minimum KDF limits keep vault creation fast in tests.
     */
    private val crypto = IonspinVaultCrypto(KdfParams(crypto_pwhash_OPSLIMIT_MIN.toLong(), crypto_pwhash_MEMLIMIT_MIN))

    /**
     * Serves the given version from a local feed and points the update-feed property at it. The
     * property is cleared even if the block fails.
     */
    private fun <T> withFeed(version: String, block: (ReleaseFeed) -> T): T =
        ReleaseFeed(0, version, "http://127.0.0.1/releases/$version").use { feed ->
            System.setProperty("garrinor.updateFeed", feed.address)
            try { block(feed) } finally { System.clearProperty("garrinor.updateFeed") }
        }

    @Test
    fun `a newer release is kept in the vault and dismissed, and the same version shows nothing`(@TempDir dir: Path) = runBlocking {
        val vault = Vault(dir.resolve("vault.json"), crypto)
        // Made while the vault is still locked, as the shells do; the unlock's refresh reads the store.
        val updates = updateNoticeController(vault, this)
        vault.create("pw".toCharArray())
        // refresh may return a job or null. Joining waits for the check to finish before the
        // assertions.
        withFeed("0.5.0") { runBlocking { updates.refresh()?.join() } }
        assertEquals("0.5.0", updates.notice?.versionLabel)
        updates.dismiss()
        // Dismissing hides the notice but keeps the available release.
        assertNull(updates.notice)
        assertNotNull(updates.available)
        val stored = UpdateSettingsStore(vault).load()
        // Both the available release and the dismissal are persisted in the vault, so a fresh
        // store reads them back.
        assertEquals("0.5.0", stored.lastAvailable?.versionLabel)
        assertEquals("0.5.0", stored.dismissedVersion)

        withFeed(CURRENT_VERSION) { feed ->
            runBlocking { updates.refresh()?.join() }
            // The feed is asked exactly once during this refresh.
            assertEquals(1, feed.requests.get())
        }
        assertNull(updates.available)
        // Finding the current version clears the stored available release as well.
        assertNull(UpdateSettingsStore(vault).load().lastAvailable)
    }

    @Test
    fun `versions compare by number, and a pre-release comes before its release`() {
        // Parts compare as numbers, so 9 < 12 even though "9" > "12" as text.
        assertTrue(compareVersions("0.4.9", "0.4.12") < 0)
        // A leading "v" is ignored, and 5 > 4 at the second part.
        assertTrue(compareVersions("v0.5", "0.4.12") > 0)
        assertTrue(compareVersions("1.0.0-beta.2", "1.0.0") < 0)
        // A trailing zero part does not change the order.
        assertEquals(0, compareVersions("0.4.12.0", "0.4.12"))
    }
}
