// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

/** Told by a [VideoCapturer] when capture starts and stops. */
interface CapturerObserver {
    /**
     * Lacks WebRTC's onFrameCaptured callback.
     */
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
}
