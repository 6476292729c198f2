// Part of the stand-in sync server (see SyncStandInServer.kt): what it keeps, in memory and, when
// given a file, written there after every change. It holds only what devices send: SRP verifiers,
// sealed keys and records, hashes of refresh tokens and web passwords, public keys, team rosters
// with sealed team and scope keys.
package app.garrinor.stubs.sync

import app.garrinor.sync.wire.TeamActivityDto
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable

@Serializable
internal data class StoredRecord(
    val id: String,
    val kind: String,
    val payload: String,
    val updatedAt: Long,
    val deleted: Boolean,
    val seq: Long,
    val deviceId: String,
    val keyEpoch: Long? = null,
)

@Serializable
internal data class StoredDevice(
    val deviceId: String,
    val deviceName: String,
    val platform: String? = null,
    val createdAt: Long,
    var lastSeenAt: Long? = null,
    var revoked: Boolean = false,
    /** SHA-256 of the device's refresh token; null once revoked. */
    var refreshHash: String? = null,
)

@Serializable
internal data class StoredAccount(
    val accountId: String,
    val srpSalt: String,
    val verifier: String,
    val wrappedDataKey: String,
    val createdAt: Long,
    var cursor: Long = 0,
    /** Records by `kind/id`, each the newest version sent. */
    val records: MutableMap<String, StoredRecord> = LinkedHashMap(),
    val devices: MutableMap<String, StoredDevice> = LinkedHashMap(),
    /** `salt:hash` of the web password (PBKDF2), null while web access is off. */
    var webPassword: String? = null,
    /** The account's published X25519 and Ed25519 public keys (base64). */
    var publicKey: String? = null,
    var signPublicKey: String? = null,
)

@Serializable
internal data class StoredPairing(
    val code: String,
    val accountId: String,
    val encryptedDataKey: String,
    val expiresAt: Long,
)

/** A team member: [envelope] is the team key sealed to it, null once left out of a rekey. */
@Serializable
internal data class StoredMember(
    var role: String,
    var status: String,
    val createdAt: Long,
    var envelope: String?,
    var lastSeenAt: Long? = null,
)

/** A scope: its key epoch, its grants (account to sealed scope key) and its sealed records. */
@Serializable
internal data class StoredScope(
    val createdAt: Long,
    val meta: String,
    var keyEpoch: Long = 1,
    val grants: MutableMap<String, StoredGrant> = LinkedHashMap(),
    var cursor: Long = 0,
    val records: MutableMap<String, StoredRecord> = LinkedHashMap(),
)

@Serializable
internal data class StoredGrant(var envelope: String?, val createdAt: Long)

@Serializable
internal data class StoredTeam(
    val teamId: String,
    val createdAt: Long,
    val meta: String?,
    var keyEpoch: Long = 1,
    val members: MutableMap<String, StoredMember> = LinkedHashMap(),
    val scopes: MutableMap<String, StoredScope> = LinkedHashMap(),
    val activity: MutableList<TeamActivityDto> = ArrayList(),
)

@Serializable
internal data class StandInState(
    val accounts: MutableMap<String, StoredAccount> = LinkedHashMap(),
    val pairings: MutableMap<String, StoredPairing> = LinkedHashMap(),
    val teams: MutableMap<String, StoredTeam> = LinkedHashMap(),
)

/** The server's state; every reader and writer holds its lock. */
internal class StandInStore(private val file: Path?) {
    val state: StandInState = file?.takeIf { Files.exists(it) }
        ?.let { standInJson.decodeFromString(StandInState.serializer(), Files.readString(it)) }
        ?: StandInState()

    /** Runs [block] under the lock; with [write], the state is saved to the file afterwards. */
    fun <T> locked(write: Boolean = false, block: StandInState.() -> T): T = synchronized(this) {
        state.block().also { if (write) save() }
    }

    /** Everything kept, as the file holds it. */
    fun snapshot(): String = synchronized(this) { standInJson.encodeToString(StandInState.serializer(), state) }

    private fun save() {
        val target = file ?: return
        val tmp = target.resolveSibling(target.fileName.toString() + ".tmp")
        Files.writeString(tmp, standInJson.encodeToString(StandInState.serializer(), state))
        Files.move(tmp, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
    }
}
