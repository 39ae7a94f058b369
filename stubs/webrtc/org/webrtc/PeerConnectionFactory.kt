// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Creates peer connections, sources and tracks; owns the signalling thread of its connections. */
class PeerConnectionFactory private constructor(
    val encoderFactory: DefaultVideoEncoderFactory?,
    val decoderFactory: DefaultVideoDecoderFactory?,
) {
    private val signaling: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "webrtc-signaling").apply { isDaemon = true }
    }

    class InitializationOptions private constructor(val context: Context) {
        class Builder internal constructor(private val context: Context) {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions(context)
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder(context)
        }
    }

    class Builder internal constructor() {
        private var encoder: DefaultVideoEncoderFactory? = null
        private var decoder: DefaultVideoDecoderFactory? = null

        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory): Builder = apply { encoder = factory }
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory): Builder = apply { decoder = factory }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory(encoder, decoder)
        }
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (signaling.isShutdown) null else PeerConnection(config, observer, signaling)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    /**
     * The source is ignored here, so the track is tied to nothing, unlike the real factory, which
     * builds the track on that source.
     */
    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id)

    fun dispose() {
        signaling.shutdown()
    }

    companion object {
        @Volatile private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            // Only sets a flag here, whereas the real initialize also loads and sets up the native
            // library.
            initialized = true
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
