/*
 * Reads the OS light or dark preference by running a platform command and interpreting its exit
 * code and output, and polls it to report changes. detectSystemDark picks the command from the
 * os.name property and maps the answer to true, false or null. ask runs one command under a
 * timeout. watchSystemColorScheme calls detectSystemDark every five seconds and passes on only
 * real changes.
 */
package app.garrinor.ui.theme

import kotlinx.coroutines.delay
import java.io.IOException
import java.util.concurrent.TimeUnit

/** How often [watchSystemColorScheme] looks again. */
private const val WATCH_POLL_MS = 5_000L

/** How long one look may take before it counts as no answer. */
private const val ASK_TIMEOUT_S = 3L

/**
 * One look at the OS colour scheme: true for dark, false for light, null when the desktop gives no
 * answer (then the app stays on its default). Linux asks GNOME's `color-scheme` through
 * `gsettings` ('default' states no preference), macOS `defaults` (the key exists only in dark
 * mode) and Windows the `AppsUseLightTheme` registry value.
 */
fun detectSystemDark(): Boolean? {
    // A missing os.name becomes an empty string, which falls through to the gsettings branch.
    val os = System.getProperty("os.name").orEmpty().lowercase()
    return when {
        os.startsWith("windows") -> ask(
            "reg", "query", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
            "/v", "AppsUseLightTheme",
        )?.let { (code, out) ->
            when {
                code != 0 -> null
                // An AppsUseLightTheme value of 0x0 means apps don't use the light theme, so the
                // answer is dark.
                out.contains("0x0") -> true
                out.contains("0x1") -> false
                else -> null
            }
        }
        os.startsWith("mac") -> ask("defaults", "read", "-g", "AppleInterfaceStyle")
            ?.let { (code, out) -> code == 0 && out.trim().equals("Dark", ignoreCase = true) }
        else -> ask("gsettings", "get", "org.gnome.desktop.interface", "color-scheme")
            ?.let { (code, out) ->
                when {
                    code != 0 -> null
                    out.contains("prefer-dark") -> true
                    out.contains("prefer-light") -> false
                    else -> null
                }
            }
    }
}

/**
 * Follows the OS colour scheme until cancelled: reports the current value, then every change. Returns
 * at once when the desktop gives no answer at the start.
 */
suspend fun watchSystemColorScheme(onChange: (Boolean) -> Unit) {
    // Without a first answer there is nothing to follow, so the watch ends.
    var last = detectSystemDark() ?: return
    onChange(last)
    while (true) {
        delay(WATCH_POLL_MS)
        // A look that fails mid-watch is skipped and the last value kept, so a passing error
        // doesn't flip the theme.
        val now = detectSystemDark() ?: continue
        if (now != last) {
            last = now
            onChange(now)
        }
    }
}

/** Runs [command]; its exit code and output, or null when it can't run or doesn't finish in time. */
private fun ask(vararg command: String): Pair<Int, String>? = try {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    // The answers are one short line, so the pipe can't fill up while waiting.
    if (process.waitFor(ASK_TIMEOUT_S, TimeUnit.SECONDS)) {
        // Stderr is merged into the output, so error text also lands in the string the callers
        // search.
        process.exitValue() to process.inputStream.bufferedReader().readText()
    } else {
        // A command still running after the timeout is killed and counts as no answer.
        null.also { process.destroyForcibly() }
    }
} catch (_: IOException) {
    null
}
