package app.garrinor.shared.audio

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/** One sound output of this machine: [id] is what a host saves, [name] what the form shows. */
data class AudioOutputDevice(val id: String, val name: String)

/** The machine's sound outputs, from the JDK's sound API. */
class AudioOutputs {
    /** The mixers that can play sound, in the order the sound system lists them; none when it has none. */
    fun devices(): List<AudioOutputDevice> = try {
        AudioSystem.getMixerInfo()
            .filter { info ->
                // A mixer that can't open a playback line is a capture device or a port.
                AudioSystem.getMixer(info).sourceLineInfo.any { SourceDataLine::class.java.isAssignableFrom(it.lineClass) }
            }
            .map { info ->
                AudioOutputDevice(info.name, info.description.takeIf { it.isNotBlank() && it != info.name }?.let { "${info.name} — $it" } ?: info.name)
            }
            .distinctBy { it.id }
    } catch (_: Exception) {
        // No sound system (a headless box) lists nothing rather than breaking the form.
        emptyList()
    }
}
