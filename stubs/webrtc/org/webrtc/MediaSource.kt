// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

/** Base of the audio/video sources. */
open class MediaSource {
    enum class State { INITIALIZING, LIVE, ENDED, MUTED }

    @Volatile internal var current = State.LIVE

    fun state(): State = current

    /**
     * Later state() gives ENDED; WebRTC's throws instead.
     */
    open fun dispose() { current = State.ENDED }
}
