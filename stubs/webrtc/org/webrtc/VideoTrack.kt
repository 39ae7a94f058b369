// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

import java.util.concurrent.CopyOnWriteArraySet

/** A local or remote video track with its attached sinks. */
class VideoTrack(id: String) : MediaStreamTrack(id, VIDEO_TRACK_KIND) {
    private val sinks = CopyOnWriteArraySet<VideoSink>()

    fun addSink(sink: VideoSink) { sinks.add(sink) }
    fun removeSink(sink: VideoSink) { sinks.remove(sink) }

    override fun dispose() {
        sinks.clear()
        super.dispose()
    }
}
