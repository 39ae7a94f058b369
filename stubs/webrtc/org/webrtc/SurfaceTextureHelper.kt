// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

/** Owns the capture thread of a camera capturer. */
class SurfaceTextureHelper private constructor(val threadName: String) {
    @Volatile var disposed: Boolean = false
        private set

    fun dispose() { disposed = true }

    companion object {
        /**
         * Starts no thread and ignores sharedContext here, whereas the real create starts a
         * capture thread named threadName with an EGL context.
         */
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper =
            SurfaceTextureHelper(threadName)
    }
}
