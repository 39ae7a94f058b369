// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

/** A local or remote audio track. */
class AudioTrack(id: String) : MediaStreamTrack(id, AUDIO_TRACK_KIND)
