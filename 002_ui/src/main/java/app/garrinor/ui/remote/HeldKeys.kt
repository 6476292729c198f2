package app.garrinor.ui.remote

import app.garrinor.shared.graphics.RemoteKeyEvent

// Tracks the keys and modifiers sent down to the server, so that releases can be
// produced for whatever it still holds.
internal class HeldKeys {
    private val keys = LinkedHashMap<Long, RemoteKeyEvent>()
    private val modifiers = LinkedHashMap<Long, Pair<RemoteModifier, RemoteKeyEvent>>()

    /** A key's identity: the first scancode of a sequence, else the scancode with its
     * extended bit, else the keysym, else the code point, each tagged with its own bit.
     */
    private fun identityOf(event: RemoteKeyEvent): Long = if (event.sequence.isNotEmpty()) {
        // Each branch sets its own high bit so that values from different sources stay distinct; a
        // plain scancode carries none.
        event.sequence.first().scancode.toLong() or (1L shl 56)
    } else if (event.scancode != 0) {
        event.scancode.toLong() or (if (event.extended) 0x1_0000_0000L else 0L)
    } else if (event.keySym != 0L) {
        event.keySym or (1L shl 40)
    } else {
        event.codePoint.toLong() or (1L shl 48)
    }

    /** [modifier] says which modifier the event is, if any. */
    fun record(event: RemoteKeyEvent, down: Boolean, modifier: RemoteModifier?) {
        val identity = identityOf(event)
        // A repeated down replaces the stored event but keeps its place in the map's order.
        if (down) keys[identity] = event else keys.remove(identity)
        if (modifier == null) return
        if (down) {
            modifiers[identity] = modifier to event
        } else {
            modifiers.remove(identity)
        }
    }

    /** The release events that bring the server back in step.
     *
     * Only when [local] has lost sight of something the server still holds.
     * In the normal case the tracks agree and it returns nothing.
     */
    fun outOfStep(local: RemoteModifiers, except: RemoteModifier?): List<RemoteKeyEvent> {
        if (modifiers.isEmpty()) return emptyList()
        // This pass answers the common case without building a list; [except] is never counted as
        // lost.
        val lost = modifiers.values.any { (modifier, _) -> modifier != except && !local.holds(modifier) }
        if (!lost) return emptyList()

        val dead = modifiers.entries
            .filter { (_, entry) -> entry.first != except && !local.holds(entry.first) }
            .map { (identity, entry) -> identity to entry.second }
        // Dropping them from keys too means releaseAll won't send the same release twice.
        for ((identity, _) in dead) {
            modifiers.remove(identity)
            keys.remove(identity)
        }
        // Map order is press order, so this releases the newest first.
        return dead.map { (_, event) -> event }.reversed()
    }

    /** Releases of everything the server holds, newest first, emptying the record. */
    fun releaseAll(): List<RemoteKeyEvent> {
        // reversed() returns a new list, so it survives the clear below.
        val released = keys.values.reversed()
        keys.clear()
        modifiers.clear()
        return released
    }
}
