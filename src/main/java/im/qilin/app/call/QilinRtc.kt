/*
 * Drives one WebRTC peer connection per call and hands out SDP and ICE as text for the caller to
 * transmit. Suspend methods run on a private single-thread dispatcher, so connection and track
 * setup happen in order. Local media is prepared with startLocal, then the caller side uses
 * createOffer and applyAnswer while the callee uses applyOffer. Candidates leave through onIce and
 * enter through addIce. Remote tracks and UI sinks may arrive in either order, so both are stored
 * and joined when the second appears. close resets per-call state for a fresh ensurePc, and
 * release also frees the factory, EGL and thread.
 */
package im.qilin.app.call

import android.content.Context
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Capturer
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * 把 SDP 的行尾统一为 \r\n（末行也以 \r\n 结尾）。
 * 仅在以 v= 开头时才处理，否则只去掉首尾空白。
 */
internal fun normalizeSdp(raw: String): String {
    // Turns CRLF and lone CR into LF first so that splitting on LF gives clean lines. For example,
    // "v=0\r\no=x\n" becomes "v=0\no=x", then "v=0\r\no=x\r\n".
    val u = raw.replace("\r\n", "\n").replace('\r', '\n').trim()
    // Text that doesn't start with v= is only trimmed from the raw input, so its original line
    // endings stay as they were.
    return if (u.startsWith("v=")) u.split('\n').joinToString("\r\n") + "\r\n" else raw.trim()
}

/**
 * Suspends until the observer handed to block reports a create result, and set callbacks are
 * ignored. The isActive checks drop reports that arrive after cancellation, and a failure becomes
 * IllegalStateException with the error text or "sdp".
 */
internal suspend fun PeerConnection.awaitCreate(block: (SdpObserver) -> Unit): SessionDescription =
    suspendCancellableCoroutine { cont ->
        block(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) { if (cont.isActive) cont.resume(sdp) }
            override fun onCreateFailure(error: String?) { if (cont.isActive) cont.resumeWithException(IllegalStateException(error ?: "sdp")) }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        })
    }

/**
 * Counterpart of awaitCreate for setLocalDescription and setRemoteDescription: it resumes on set
 * success or failure and ignores create callbacks.
 */
internal suspend fun PeerConnection.awaitSet(block: (SdpObserver) -> Unit) {
    suspendCancellableCoroutine<Unit> { cont ->
        block(object : SdpObserver {
            override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) }
            override fun onSetFailure(error: String?) { if (cont.isActive) cont.resumeWithException(IllegalStateException(error ?: "sdp")) }
            override fun onCreateSuccess(sdp: SessionDescription) {}
            override fun onCreateFailure(error: String?) {}
        })
    }
}


/**
 * 通话 WebRTC 引擎（PeerConnection + 摄像头采集 + 本地/对端视频 sink）。
 *
 * 这里只产出 SDP / ICE，经回调交给调用方发送。
 */
class QilinRtc(context: Context) {

    /* eglContext 供 UI 侧渲染使用；视频 sink 由 UI 侧挂载。 */

    private val app: Context = context.applicationContext
    /**
     * One EGL context is shared by the codec factories, the camera texture helper and UI renderers
     * through eglContext. It is released only by release.
     */
    private val egl: EglBase = EglBase.create()
    val eglContext: EglBase.Context = egl.eglBaseContext

    // 固定单线程：所有 WebRTC 操作串行
    private val dispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "qilin-rtc").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    /**
     * Assigned once in init, after global initialization, and reused across calls. Only release
     * disposes it.
     */
    private val factory: PeerConnectionFactory

    /**
     * Per-call objects. close nulls them all, so the next ensurePc or startLocal builds new ones.
     */
    private var pc: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: VideoCapturer? = null
    private var captureHelper: SurfaceTextureHelper? = null
    /**
     * The track from onAddTrack and the sink from bindRemote are kept apart because either can
     * come first.
     */
    private var remoteVideo: VideoTrack? = null
    private var remoteSink: VideoSink? = null
    private var localSink: VideoSink? = null

    /** 本端 ICE 候选（Trickle）。 */
    var onIce: ((candidate: String, sdpMid: String, sdpMLineIndex: Int?) -> Unit)? = null

    /** PeerConnection 状态（CONNECTED / FAILED 等）。 */
    var onConnection: ((PeerConnection.PeerConnectionState) -> Unit)? = null

    /** 收到对端视频轨。 */
    var onRemoteVideo: ((Boolean) -> Unit)? = null

    init {
        // Global WebRTC initialization has to happen before the factory is built.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions()
        )
        // The two true flags turn on the Intel VP8 encoder and the H.264 high profile.
        @Suppress("DEPRECATION")
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
            .createPeerConnectionFactory()
    }

    /** 公共 STUN + TURN（带长期凭据）。 */
    private fun iceServers(): List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("turn:rtc-relay.example:3478")
            .setUsername("TURN_USERNAME")
            .setPassword("TURN_PASSWORD")
            .createIceServer(),
    )

    /**
     * Lazily creates the single PeerConnection and caches it in pc. Every caller shown runs it
     * inside the dispatcher. The observer forwards events straight to the on* handlers on whatever
     * thread WebRTC calls it from.
     */
    private fun ensurePc(): PeerConnection {
        pc?.let { return it }
        val config = PeerConnection.RTCConfiguration(iceServers()).apply {
            // Unified Plan matches the per-track addTrack and onAddTrack calls used here.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val created = factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                onIce?.invoke(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)
            }
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
                // Audio receivers return here, so only remote video is stored and reported.
                val v = receiver.track() as? VideoTrack ?: return
                remoteVideo = v
                remoteSink?.let { v.addSink(it) }
                onRemoteVideo?.invoke(true)
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                onConnection?.invoke(newState)
            }
            override fun onAddStream(stream: MediaStream) {}
            override fun onDataChannel(channel: DataChannel) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onRenegotiationNeeded() {}
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        }) ?: error("PeerConnection 创建失败")
        pc = created
        return created
    }

    /** 准备本地音轨（可选视频），在创建/接受 SDP 之前调用。 */
    suspend fun startLocal(wantVideo: Boolean) = withContext(dispatcher) { startLocalLocked(ensurePc(), wantVideo) }

    /**
     * Adds the audio track at most once per connection. Repeated calls only start or resume the
     * camera, and only when wantVideo is true.
     */
    private fun startLocalLocked(p: PeerConnection, wantVideo: Boolean) {
        if (audioTrack == null) {
            val src = factory.createAudioSource(MediaConstraints())
            val track = factory.createAudioTrack("qilin-audio", src).apply { setEnabled(true) }
            // Audio and video both use the stream id "qilin", so the far side sees them in one
            // stream.
            p.addTrack(track, listOf("qilin"))
            audioSource = src
            audioTrack = track
        }
        if (wantVideo) startCameraLocked(p)
    }

    private fun startCameraLocked(p: PeerConnection) {
        // 轨道已存在：只重新启用并恢复采集，不重复建轨。
        videoTrack?.let {
            // When a track already exists it is reused, so no new sender is added. Exceptions from
            // startCapture are swallowed.
            it.setEnabled(true)
            runCatching { capturer?.startCapture(640, 480, 30) }
            localSink?.let { s -> videoTrack?.addSink(s) }
            return
        }
        val enumerator = Camera2Enumerator(app)
        // Prefers the first front-facing camera and falls back to the first camera of any kind.
        // With no camera it returns without building a video track.
        val device = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: return
        // false marks the source as a camera, not a screencast.
        val src = factory.createVideoSource(false)
        val helper = SurfaceTextureHelper.create("qilin-cam", eglContext)
        val cap = Camera2Capturer(app, device, null)
        cap.initialize(helper, app, src.capturerObserver)
        // Capture is requested at 640x480 and 30 fps, the same format used when restarting.
        cap.startCapture(640, 480, 30)
        val track = factory.createVideoTrack("qilin-video", src).apply { setEnabled(true) }
        p.addTrack(track, listOf("qilin"))
        localSink?.let { track.addSink(it) }
        // A non-null videoTrack marks the camera path as built, and both startCameraLocked and
        // setCameraOn test it.
        videoSource = src
        videoTrack = track
        capturer = cap
        captureHelper = helper
    }

    /** 绑定对端视频 sink；对端轨道已存在时立即接上。 */
    fun bindRemote(sink: VideoSink) {
        // The sink is stored even without a track, so a later onAddTrack attaches it.
        remoteSink = sink
        remoteVideo?.addSink(sink)
    }

    fun unbindRemote(sink: VideoSink) {
        // The stored sink is cleared only if it is this same instance, so unbinding an old view
        // doesn't drop a newer one. The track still removes the given sink.
        if (remoteSink === sink) remoteSink = null
        remoteVideo?.removeSink(sink)
    }

    /** 绑定本地预览 sink。轨道可能尚未就绪，绑定留存、startCameraLocked 时自动接上。 */
    fun bindLocal(sink: VideoSink) {
        localSink = sink
        // A sink bound before the camera starts is attached when startCameraLocked builds or
        // re-enables the track.
        videoTrack?.addSink(sink)
    }

    fun unbindLocal(sink: VideoSink) {
        if (localSink === sink) localSink = null
        videoTrack?.removeSink(sink)
    }

    /** 静音（关本地音轨）。 */
    fun setMuted(muted: Boolean) { audioTrack?.setEnabled(!muted) }

    /**
     * 开关本地摄像头。返回“本次是否新建了视频轨”——调用方据此决定是否需要重协商。
     */
    suspend fun setCameraOn(on: Boolean): Boolean = withContext(dispatcher) {
        val p = ensurePc()
        if (on) {
            // created is true only if no track existed before this call. For example, turning the
            // camera on for the first time in an audio call returns true, because addTrack added a
            // new sender.
            val created = videoTrack == null
            startCameraLocked(p)
            videoTrack?.setEnabled(true)
            created
        } else {
            // Turning off disables the track and stops capture but keeps the track, so a later
            // turn-on returns false.
            videoTrack?.setEnabled(false)
            runCatching { capturer?.stopCapture() }
            false
        }
    }

    /** 本地视频轨是否已开。 */
    fun hasLocalVideo(): Boolean = videoTrack?.enabled() == true

    /** 主叫：创建 offer 并设为本地描述，返回 SDP 文本。 */
    suspend fun createOffer(): String = withContext(dispatcher) {
        val p = ensurePc()
        // The offer only includes tracks already added, so startLocal has to run first.
        val offer = p.awaitCreate { p.createOffer(it, MediaConstraints()) }
        p.awaitSet { p.setLocalDescription(it, offer) }
        // 优先取 localDescription，否则用生成的 offer
        p.localDescription?.description ?: offer.description
    }

    /** 接听：把对端 offer 设为远端并生成 answer，返回 SDP 文本。 */
    suspend fun applyOffer(sdp: String, wantVideo: Boolean): String = withContext(dispatcher) {
        val p = ensurePc()
        // The remote offer is set before local tracks are added. This lets addTrack reuse the
        // transceivers the offer created, and the answer then covers the local tracks.
        p.awaitSet { p.setRemoteDescription(it, SessionDescription(SessionDescription.Type.OFFER, normalizeSdp(sdp))) }
        startLocalLocked(p, wantVideo)
        val answer = p.awaitCreate { p.createAnswer(it, MediaConstraints()) }
        p.awaitSet { p.setLocalDescription(it, answer) }
        p.localDescription?.description ?: answer.description
    }

    /** 主叫：接收对端 answer。 */
    suspend fun applyAnswer(sdp: String) = withContext(dispatcher) {
        // With no connection the answer is dropped, either because no offer was made or because
        // close already ran.
        val p = pc ?: return@withContext
        // 已处于 stable 时不再应用 answer，静默丢弃。
        if (p.signalingState() == PeerConnection.SignalingState.STABLE) return@withContext
        p.awaitSet { p.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, normalizeSdp(sdp))) }
        Unit
    }

    /**
     * 对端 ICE 候选：在 dispatcher 线程挂起添加，空候选忽略。
     */
    suspend fun addIce(candidate: String, sdpMid: String, line: Int): Any = withContext(dispatcher) {
        // Candidates that arrive before the connection exists are dropped, not queued.
        val p = pc ?: return@withContext Unit
        if (candidate.isBlank()) return@withContext Unit
        // Exceptions from addIceCandidate are swallowed, and the caller always gets Unit.
        runCatching { p.addIceCandidate(IceCandidate(sdpMid, line, candidate)) }
        Unit
    }

    /**
     * Stops and disposes capture, then tracks and sources, then closes and disposes the
     * connection, each step guarded so one failure doesn't skip the rest. Unlike the suspend
     * methods it doesn't switch to the dispatcher. remoteSink and localSink stay bound, so they
     * reattach on the next call.
     */
    fun close() {
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        runCatching { captureHelper?.dispose() }
        runCatching { videoTrack?.dispose() }
        runCatching { videoSource?.dispose() }
        runCatching { audioTrack?.dispose() }
        runCatching { audioSource?.dispose() }
        runCatching { pc?.close() }
        runCatching { pc?.dispose() }
        capturer = null; captureHelper = null
        videoTrack = null; videoSource = null; audioTrack = null; audioSource = null
        remoteVideo = null; pc = null
    }

    /** 整个引擎退出时释放 factory/egl/线程。 */
    fun release() {
        // release ends the instance, because after dispatcher.close the suspend methods can't be
        // dispatched any more.
        close()
        runCatching { factory.dispose() }
        runCatching { egl.release() }
        dispatcher.close()
    }
}
