// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

/** One ICE candidate line ([sdp]) for the m-section [sdpMid] / [sdpMLineIndex]. */
class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)
