/*
 * Runs one two-way sync between the vault and the account on the server. It first pushes every
 * local record of a synced kind that is newer than the state store remembers, plus a tombstone for
 * each remembered record now gone. It then pulls from the saved cursor and merges, with the newer
 * updatedAt winning. The stored known map and cursor link one run to the next.
 */
package app.garrinor.shared.sync

import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultCrypto
import app.garrinor.shared.vault.VaultRecord
import app.garrinor.shared.vault.b64
import app.garrinor.shared.vault.unb64
import app.garrinor.sync.wire.RecordDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One sync run of [vault] against the account behind [client]: sends the records of the kinds
 * [settings] name that changed since they were last sent or taken in (and a deletion for each one
 * gone), then takes in what other devices sent. Where both sides changed a record, the newer
 * `updatedAt` wins, on the server and here. Records leave sealed whole under the vault's data
 * key, which every device of the account shares; the server sees only kind, id, time and
 * ciphertext. Device-local kinds ([deviceLocal]) never travel.
 */
class SyncEngine(
    private val client: SyncClient,
    private val vault: Vault,
    private val state: KeyedStateStore,
    private val settings: () -> SyncSettings,
    private val deviceLocal: DeviceLocalRecords,
    private val crypto: VaultCrypto = IonspinVaultCrypto(),
    private val now: () -> Long = System::currentTimeMillis,
) {
    suspend fun sync(s: SyncSession): SyncOutcome {
        // Throws IllegalStateException when the vault has no data key. This happens before the
        // try, so there is no key to zero then.
        val key = checkNotNull(vault.dataKey()) { "vault is locked" }
        try {
            // Device-local kinds are dropped even when the settings name them.
            val kinds = settings().kinds().filterNot(deviceLocal::isLocal).toSet()
            val start = withContext(Dispatchers.IO) { state.load() }
            // Maps "kind/id" to the updatedAt last sent or taken in. A record missing from it
            // counts as never sent.
            val known = start.known.toMutableMap()

            val local = vault.list().filter { it.kind in kinds }
            val present = local.mapTo(HashSet()) { keyOf(it.kind, it.id) }
            // A record goes out when it is newer than its known time. Known 100 with local 150 is
            // sent, and local 100 is not. With no entry, the record is always sent. A known key of
            // a synced kind with no local record becomes a tombstone with an empty payload,
            // stamped now(). The key "host/a/b" splits at the first slash into kind host and id
            // a/b.
            val out = local.filter { (known[keyOf(it.kind, it.id)] ?: Long.MIN_VALUE) < it.updatedAt }
                .map { RecordDto(it.id, it.kind, seal(key, it), it.updatedAt) } +
                known.keys.filter { it.substringBefore('/') in kinds && it !in present }
                    .map { RecordDto(it.substringAfter('/'), it.substringBefore('/'), "", now(), deleted = true) }
            if (out.isNotEmpty()) {
                client.push(s, out)
                // The state is saved before pulling, with the old cursor, so a failed pull doesn't
                // send these again.
                out.forEach { if (it.deleted) known.remove(keyOf(it.kind, it.id)) else known[keyOf(it.kind, it.id)] = it.updatedAt }
                withContext(Dispatchers.IO) { state.save(start.copy(known = known)) }
            }

            val pulled = client.pull(s, start.cursor)
            val puts = ArrayList<VaultRecord>()
            var taken = 0
            for (dto in pulled.records) {
                // A kind switched off is skipped; switching it on again pulls from the start.
                if (dto.kind !in kinds) continue
                val k = keyOf(dto.kind, dto.id)
                val mine = vault.get(dto.kind, dto.id)
                if (dto.deleted) {
                    // A local copy newer than the deletion survives. Local 200 against a tombstone
                    // of 150 keeps the record.
                    if (mine != null && mine.updatedAt <= dto.updatedAt) {
                        vault.delete(dto.kind, dto.id, announce = false)
                        taken++
                    }
                    // A copy edited after the deletion is unknown from here on, so it goes out again.
                    known.remove(k)
                    continue
                }
                // Equal times, such as the echo of a record just pushed, mark the record as known.
                // A newer local copy stays unknown, so the next run sends it.
                if (mine != null && mine.updatedAt >= dto.updatedAt) {
                    if (mine.updatedAt == dto.updatedAt) known[k] = dto.updatedAt
                    continue
                }
                // A record that fails to open throws here, before anything is written or the
                // cursor is saved, so the same batch comes again on the next run.
                puts += open(key, dto)
                known[k] = dto.updatedAt
                taken++
            }
            if (puts.isNotEmpty()) vault.putAll(puts, announce = false)
            // Replaces the whole state with the new cursor and known map. This happens only after
            // the pulled records are in the vault.
            withContext(Dispatchers.IO) { state.save(SyncState(pulled.cursor, known)) }
            return SyncOutcome(out.size, taken)
        } finally {
            // Zeroes the key array on every exit, including when something throws.
            key.fill(0)
        }
    }

    /**
     * The whole record is serialized to JSON, then sealed and base64-encoded.
     */
    private fun seal(key: ByteArray, record: VaultRecord): String =
        crypto.seal(key, syncJson.encodeToString(VaultRecord.serializer(), record).encodeToByteArray()).b64()

    /** The record inside [dto]; it must open under [key] and be the record the server says it is. */
    private fun open(key: ByteArray, dto: RecordDto): VaultRecord {
        val plain = runCatching { crypto.open(key, dto.payload.unb64()) }.getOrNull()
            ?: throw SyncProtocolException("record ${dto.kind}/${dto.id} doesn't open under the account key")
        val record = runCatching { syncJson.decodeFromString(VaultRecord.serializer(), plain.decodeToString()) }.getOrNull()
        // The plaintext is zeroed whether or not decoding worked.
        plain.fill(0)
        // The decrypted record must carry the server's kind, id and updatedAt. This way the time
        // checks in sync, which use the server's updatedAt, judge the same record that gets
        // stored.
        if (record == null || record.kind != dto.kind || record.id != dto.id || record.updatedAt != dto.updatedAt) {
            throw SyncProtocolException("record ${dto.kind}/${dto.id} holds something else")
        }
        return record
    }
}

/**
 * Joins kind and id as "host/a". The push step splits these keys back at the first slash.
 */
private fun keyOf(kind: String, id: String) = "$kind/$id"
