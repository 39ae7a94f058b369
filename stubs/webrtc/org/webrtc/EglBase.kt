// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

/** The EGL context shared by codecs, capture and renderers; the stand-in holds no GPU state. */
interface EglBase {
    /** Handle of the shared context. */
    interface Context

    val eglBaseContext: Context

    fun release()

    companion object {
        @JvmStatic
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext: Context = object : Context {}
            // Does nothing here; WebRTC's release frees the EGL context.
            override fun release() {}
        }
    }
}
