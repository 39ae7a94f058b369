// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

import android.content.Context

/**
 * Camera capturer for [cameraName]. The stand-in opens no camera: start and stop are reported to
 * the source's [CapturerObserver], and no frames follow.
 */
class Camera2Capturer(
    context: Context,
    val cameraName: String,
    /** Camera event callbacks; unused by the stand-in. */
    eventsHandler: Any?,
) : VideoCapturer {
    private var observer: CapturerObserver? = null
    @Volatile var capturing: Boolean = false
        private set
    @Volatile private var disposed = false

    override fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) {
        this.observer = observer
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        val o = checkNotNull(observer) { "capturer not initialized" }
        check(!disposed) { "capturer disposed" }
        if (capturing) return
        capturing = true
        // Reports the start at once, on the caller's thread; WebRTC reports it later, from its
        // camera thread, once the session opens.
        o.onCapturerStarted(true)
    }

    override fun stopCapture() {
        if (!capturing) return
        capturing = false
        observer?.onCapturerStopped()
    }

    override fun dispose() {
        stopCapture()
        disposed = true
    }
}
