/*
 * Stand-in for the audio engine (media3 is not served here): it takes an audio address, reads the
 * duration from the media's header, and its position follows the clock while it plays. No sound is output.
 */
package player

import java.net.URL
import javax.sound.sampled.AudioSystem

class AudioPlayer(val url: String) {
    val duration: Long = AudioSystem.getAudioFileFormat(URL(url)).let { (it.frameLength * 1000L / it.format.frameRate).toLong() }
    var volume = 1f
    var isPlaying = false
        private set
    private var base = 0L
    private var since = 0L

    val currentPosition: Long
        get() = if (isPlaying) minOf(duration, base + System.currentTimeMillis() - since) else base

    fun play() {
        if (isPlaying) return
        since = System.currentTimeMillis()
        isPlaying = true
    }

    fun pause() {
        base = currentPosition
        isPlaying = false
    }

    fun stop() {
        isPlaying = false
        base = 0
    }
}
