// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

/** An audio or video track that can be enabled and disabled. */
open class MediaStreamTrack(private val id: String, private val kind: String) {
    enum class State { LIVE, ENDED }

    @Volatile private var enabled = true
    @Volatile private var state = State.LIVE

    fun id(): String = id
    fun kind(): String = kind
    fun enabled(): Boolean = enabled
    fun state(): State = state

    /** Returns true when the flag was applied (false once the track is disposed). */
    fun setEnabled(enable: Boolean): Boolean {
        // Disposed tracks return false here; WebRTC's setEnabled, like its getters, throws once
        // disposed.
        if (state == State.ENDED) return false
        enabled = enable
        return true
    }

    open fun dispose() {
        state = State.ENDED
        enabled = false
    }

    companion object {
        const val AUDIO_TRACK_KIND = "audio"
        const val VIDEO_TRACK_KIND = "video"
    }
}
