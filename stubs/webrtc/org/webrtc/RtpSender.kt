// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

/** Sends one local track, as returned by [PeerConnection.addTrack]. */
class RtpSender(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}
