// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

/** Video encoder choice (VP8 is the codec the stand-in's SDP offers). */
class DefaultVideoEncoderFactory(
    val eglContext: EglBase.Context?,
    val enableIntelVp8Encoder: Boolean,
    val enableH264HighProfile: Boolean,
)
