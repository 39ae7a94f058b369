// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

/** A remote stream (the stream id of a track's a=msid line). */
class MediaStream(@JvmField val id: String)
