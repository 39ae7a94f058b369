// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

/** The camera source of a [VideoTrack]; [capturerObserver] is fed by the capturer. */
class VideoSource(val isScreencast: Boolean) : MediaSource() {
    @Volatile var capturing: Boolean = false
        private set

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            capturing = success
            current = if (success) State.LIVE else State.ENDED
        }

        override fun onCapturerStopped() {
            capturing = false
            // Stopping marks the source MUTED here, whereas the real observer reports the source
            // as ENDED once capture stops.
            current = State.MUTED
        }
    }
}
