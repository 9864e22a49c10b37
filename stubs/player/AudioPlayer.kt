package player

/** Stand-in for the audio engine (media3 is not served here). */
class AudioPlayer {
    val currentPosition: Long get() = TODO()
}
