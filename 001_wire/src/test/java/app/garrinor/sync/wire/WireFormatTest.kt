/*
 * Checks the JSON wire format the sync client and server share, using kotlinx.serialization's
 * default Json. The tests pin down what an encoded request looks like, which fields may be left
 * out when decoding, which defaults apply and which keys are required. Each test encodes or
 * decodes DTOs and compares the result with a literal JSON string or an expected object.
 */
package app.garrinor.sync.wire

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class WireFormatTest {
    /**
     * The default Json leaves out values equal to their defaults and rejects unknown keys, so
     * these tests pin the format under exactly those settings; a customised instance would change
     * what they prove.
     */
    private val json = Json

    @Test
    fun pushedRecordsRoundTripAndLeaveUnsetFieldsOff() {
        val push = PushRequest(listOf(RecordDto(id = "h1", kind = "host", payload = "AAEC", updatedAt = 42)))
        val text = json.encodeToString(PushRequest.serializer(), push)
        // The fields still at their defaults (deleted, seq, deviceId, keyEpoch) are not written,
        // because the default Json leaves them out.
        assertEquals("""{"records":[{"id":"h1","kind":"host","payload":"AAEC","updatedAt":42}]}""", text)
        assertEquals(push, json.decodeFromString(PushRequest.serializer(), text))
    }

    @Test
    fun listingsDecodeWithoutTheOptionalFields() {
        val devices = json.decodeFromString(
            DevicesResponse.serializer(),
            """{"devices":[{"deviceId":"d1","createdAt":1}]}""",
        )
        assertEquals(DeviceDto(deviceId = "d1", createdAt = 1), devices.devices.single())
        val teams = json.decodeFromString(
            TeamsResponse.serializer(),
            """{"teams":[{"teamId":"t","role":"owner","status":"active","keyEpoch":3,"createdAt":5}]}""",
        )
        assertEquals(null, teams.teams.single().envelope)
        val scopes = json.decodeFromString(
            TeamScopesResponse.serializer(),
            """{"scopes":[{"scopeId":"s","keyEpoch":2,"createdAt":5}]}""",
        )
        assertEquals(2, scopes.scopes.single().keyEpoch)
        val activity = json.decodeFromString(
            TeamActivityResponse.serializer(),
            """{"entries":[{"accountId":"a","recordId":"r","kind":"ssh","at":9}]}""",
        )
        // The JSON has no total key, so total decodes to its default of zero.
        assertEquals(0, activity.total)
        assertEquals(null, activity.entries.single().durationSec)
    }

    @Test
    fun defaultsApplyOnDecodeAndOnlyMarkedOnesAreWritten() {
        assertEquals("viewer", json.decodeFromString(TeamInviteRequest.serializer(), """{"accountId":"a","envelope":"e"}""").role)
        assertEquals(false, json.decodeFromString(VerifyResponse.serializer(), """{"m2":"m","accessToken":"a","refreshToken":"r"}""").reactivated)
        assertEquals("""{"encryptedDataKey":"k"}""", json.encodeToString(PairingStartRequest.serializer(), PairingStartRequest("k")))
        // Here total is written at zero, even though PairingStartRequest above shows other
        // defaults being left out.
        assertEquals("""{"entries":[],"total":0}""", json.encodeToString(TeamActivityResponse.serializer(), TeamActivityResponse(emptyList())))
    }

    @Test
    fun missingRequiredKeysFailToDecode() {
        assertFailsWith<SerializationException> { json.decodeFromString(DevicesResponse.serializer(), "{}") }
        assertFailsWith<SerializationException> { json.decodeFromString(WebAccessResponse.serializer(), "{}") }
        assertFailsWith<SerializationException> {
            // Decoding fails even with these four keys present, so at least one more ShareDto
            // field has no default.
            json.decodeFromString(ShareDto.serializer(), """{"shareId":"s","hostAccountId":"a","meta":"m","startedAt":1}""")
        }
    }
}
