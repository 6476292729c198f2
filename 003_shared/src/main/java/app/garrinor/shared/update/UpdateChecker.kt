/*
 * Decides whether an update exists. UpdateChecker.check calls fetch, then compareVersions splits
 * both versions into numeric parts and a pre-release tag. Only a strictly newer release becomes an
 * AvailableUpdate.
 */
package app.garrinor.shared.update

import kotlinx.serialization.Serializable

/** The version of this build, the one update checks compare the newest release with. */
const val CURRENT_VERSION = "0.4.12"

/** The release manifest the feed serves: the newest [version] and the page ([url]) that offers it. */
@Serializable
data class Release(val version: String, val url: String)

/** A release newer than the running build, as the notice shows it. */
@Serializable
data class AvailableUpdate(val versionLabel: String, val releaseUrl: String)

/**
 * Compares the running [currentVersion] with the release [fetch] brings. [check] gives the release
 * only when it is newer; null when it is the same or older, or when there is nothing to fetch.
 */
class UpdateChecker(
    private val currentVersion: String,
    private val fetch: suspend () -> Release?,
) {
    suspend fun check(): AvailableUpdate? {
        val release = fetch() ?: return null
        // The release must be strictly greater: `0.4.12` against itself gives 0 and so null.
        return if (compareVersions(release.version, currentVersion) > 0) AvailableUpdate(release.version, release.url) else null
    }
}

/**
 * Orders two versions like `1.2.10` and `v1.3.0-beta.1`: number by number (a missing part counts as
 * 0), and a pre-release below the release it leads up to. Pre-release tags compare as text.
 */
fun compareVersions(a: String, b: String): Int {
    val (coreA, preA) = splitVersion(a)
    val (coreB, preB) = splitVersion(b)
    for (i in 0 until maxOf(coreA.size, coreB.size)) {
        // Missing parts count as 0, so `1.2` equals `1.2.0`. `1.2.10` against `1.2.9` is decided
        // at 10 > 9.
        val c = coreA.getOrElse(i) { 0 }.compareTo(coreB.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return when {
        preA == preB -> 0
        // When the numbers are equal the plain release wins, so `1.3.0` beats `1.3.0-beta.1`.
        preA == null -> 1
        preB == null -> -1
        else -> preA.compareTo(preB)
    }
}

private fun splitVersion(v: String): Pair<List<Int>, String?> {
    // `v1.3.0-rc.1+build5` becomes `1.3.0-rc.1`: the leading v and the build metadata are dropped.
    val text = v.trim().removePrefix("v").substringBefore('+')
    val core = text.substringBefore('-')
    val pre = if ('-' in text) text.substringAfter('-') else null
    // A part that isn't a number counts as 0, so `1.x` reads as 1.0.
    return core.split('.').map { it.toIntOrNull() ?: 0 } to pre
}
