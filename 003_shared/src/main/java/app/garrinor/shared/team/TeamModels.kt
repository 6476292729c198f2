/*
 * Plain models for team membership: roles and statuses travel as lowercase wire strings and are
 * read back with a lenient fallback. Rosters, team listings, scope references and peer keys then
 * hold the parsed values.
 */
package app.garrinor.shared.team

/** A member's role, highest first: owners and admins manage the team, viewers only read. */
enum class TeamRole {
    /**
     * Declaration order matters: manages compares entries by ordinal, so only OWNER and ADMIN
     * manage, and reordering the entries changes who does.
     */
    OWNER, ADMIN, MEMBER, VIEWER;

    /**
     * The lowercase entry name, so ADMIN travels as "admin" and fromWire reads it back.
     */
    val wire: String get() = name.lowercase()

    /** Whether this role may invite, remove, re-role, grant and rotate keys. */
    val manages: Boolean get() = this <= ADMIN

    companion object {
        /**
         * An unknown string falls back to VIEWER, the read-only role.
         */
        fun fromWire(value: String): TeamRole = entries.firstOrNull { it.wire == value } ?: VIEWER
    }
}

/** Whether a member has taken up the invite. */
enum class TeamMemberStatus {
    INVITED, ACTIVE;

    val wire: String get() = name.lowercase()

    companion object {
        // An unknown string reads as INVITED.
        fun fromWire(value: String): TeamMemberStatus = entries.firstOrNull { it.wire == value } ?: INVITED
    }
}

/** One row of a team's roster. */
data class TeamMember(
    val accountId: String,
    val role: TeamRole,
    val status: TeamMemberStatus,
    val createdAt: Long,
    val lastSeenAt: Long? = null,
    val devices: Int? = null,
)

/**
 * A team this account belongs to or is invited to: its key [envelope] for [keyEpoch] (sealed to
 * this account, absent until accepted) and its encrypted name [meta].
 */
data class TeamInfo(
    val id: String,
    val role: TeamRole,
    val status: TeamMemberStatus,
    val keyEpoch: Long,
    val envelope: String?,
    val meta: String?,
)

/** A scope of a team; the team's own key is kept under [TEAM_KEY] as its scope id. */
data class TeamScopeRef(val teamId: String, val scopeId: String) {
    companion object {
        const val TEAM_KEY = ""
    }
}

/** An account's published public keys: X25519 for sealing to it, Ed25519 for signing. */
class PeerKeys(val sharing: ByteArray, val signing: ByteArray)
