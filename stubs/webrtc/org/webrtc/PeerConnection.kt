// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.concurrent.ExecutorService

/**
 * One call leg. Offers and answers are real SDP text (one m-section per track kind, BUNDLE, ICE
 * credentials, a DTLS fingerprint), local descriptions yield one host ICE candidate per m-section,
 * remote descriptions yield remote tracks ([Observer.onAddTrack]), and the connection turns
 * CONNECTING then CONNECTED once an offer/answer exchange has completed. All callbacks run on the
 * factory's signalling thread.
 */
class PeerConnection internal constructor(
    private val config: RTCConfiguration,
    private val observer: Observer,
    private val signaling: ExecutorService,
) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    /** A STUN/TURN server. */
    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(value: String): Builder = apply { username = value }
            fun setPassword(value: String): Builder = apply { password = value }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String): Builder = Builder(listOf(uri))

            @JvmStatic
            fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {}
    }

    /** One negotiated m-section (a transceiver). */
    private class Section(val mid: String, val kind: String) {
        var sender: MediaStreamTrack? = null
        var streamIds: List<String> = emptyList()
        var remoteTrack: MediaStreamTrack? = null
        var remoteSends = false
        var offeredByRemote = false
        var gathered = false
    }

    /** An m-section read from remote SDP. */
    private class RemoteSection(val mid: String, val kind: String, val direction: String, val streamId: String, val trackId: String)

    private val lock = Any()
    private val sections = mutableListOf<Section>()
    @Volatile private var state = SignalingState.STABLE
    private var connection = PeerConnectionState.NEW
    private var localDesc: SessionDescription? = null
    private var remoteDesc: SessionDescription? = null
    private val remoteCandidates = mutableListOf<IceCandidate>()
    @Volatile private var closed = false

    private val random = SecureRandom()
    private val sessionId = (random.nextLong() ushr 2).toString()
    private var sdpVersion = 1
    private val ufrag = token(4)
    private val pwd = token(24)
    /**
     * These are random bytes, not a certificate digest, and no DTLS handshake runs here; WebRTC's
     * fingerprint is the SHA-256 hash of its DTLS certificate.
     */
    private val fingerprint = ByteArray(32).also { random.nextBytes(it) }
        .joinToString(":") { "%02X".format(it) }
    private val candidatePort = 49152 + random.nextInt(16383)

    val localDescription: SessionDescription? get() = synchronized(lock) { localDesc }

    val remoteDescription: SessionDescription? get() = synchronized(lock) { remoteDesc }

    fun signalingState(): SignalingState = state

    fun connectionState(): PeerConnectionState = synchronized(lock) { connection }

    /** Attaches [track] to a free m-section of its kind (one taken from a remote offer first). */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        check(!closed) { "PeerConnection is closed" }
        synchronized(lock) {
            val section = sections.firstOrNull { it.kind == track.kind() && it.sender == null }
                ?: Section(sections.size.toString(), track.kind()).also { sections.add(it) }
            section.sender = track
            section.streamIds = streamIds
        }
        post { observer.onRenegotiationNeeded() }
        return RtpSender(track)
    }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) = post {
        if (closed) return@post sdpObserver.onCreateFailure("PeerConnection is closed")
        val sdp = synchronized(lock) { buildSdp(offer = true, sections.toList()) }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) = post {
        if (closed) return@post sdpObserver.onCreateFailure("PeerConnection is closed")
        val sdp = synchronized(lock) {
            if (state != SignalingState.HAVE_REMOTE_OFFER) null
            else buildSdp(offer = false, sections.filter { it.offeredByRemote })
        } ?: return@post sdpObserver.onCreateFailure("CreateAnswer called in wrong state: $state")
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = post {
        if (closed) return@post sdpObserver.onSetFailure("PeerConnection is closed")
        val next = synchronized(lock) {
            val to = when (sdp.type) {
                SessionDescription.Type.OFFER ->
                    if (state == SignalingState.STABLE || state == SignalingState.HAVE_LOCAL_OFFER) SignalingState.HAVE_LOCAL_OFFER else null
                SessionDescription.Type.ANSWER ->
                    if (state == SignalingState.HAVE_REMOTE_OFFER) SignalingState.STABLE else null
                else -> null
            }
            if (to != null) {
                localDesc = sdp
                sdpVersion++
            }
            to
        } ?: return@post sdpObserver.onSetFailure("Called in wrong state: $state (${sdp.type})")
        changeState(next)
        sdpObserver.onSetSuccess()
        gather(midsOf(sdp.description))
        maybeConnect()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = post {
        if (closed) return@post sdpObserver.onSetFailure("PeerConnection is closed")
        // Only the v=0, m=, a=mid, a=msid and direction lines are read, so SDP without ICE
        // credentials or a fingerprint passes here, though WebRTC rejects it.
        val parsed = parse(sdp.description)
            ?: return@post sdpObserver.onSetFailure("Failed to parse SessionDescription")
        val added = mutableListOf<Pair<MediaStreamTrack, MediaStream>>()
        val next = synchronized(lock) {
            // Only OFFER and ANSWER are accepted here and any other type fails, whereas WebRTC
            // also takes a provisional answer or a rollback.
            val to = when (sdp.type) {
                SessionDescription.Type.OFFER ->
                    if (state == SignalingState.STABLE || state == SignalingState.HAVE_REMOTE_OFFER) SignalingState.HAVE_REMOTE_OFFER else null
                SessionDescription.Type.ANSWER ->
                    if (state == SignalingState.HAVE_LOCAL_OFFER) SignalingState.STABLE else null
                else -> null
            } ?: return@synchronized null
            // An answer can only speak for m-sections this side offered.
            val known = parsed.filter { r ->
                sdp.type == SessionDescription.Type.OFFER || sections.any { it.mid == r.mid }
            }
            for (r in known) {
                val section = sections.firstOrNull { it.mid == r.mid }
                    ?: Section(r.mid, r.kind).also { sections.add(it) }
                if (sdp.type == SessionDescription.Type.OFFER) section.offeredByRemote = true
                section.remoteSends = r.direction == "sendrecv" || r.direction == "sendonly"
                if (section.remoteSends && section.remoteTrack == null) {
                    val id = r.trackId.ifBlank { "remote-${r.kind}-${r.mid}" }
                    val track = if (r.kind == MediaStreamTrack.VIDEO_TRACK_KIND) VideoTrack(id) else AudioTrack(id)
                    section.remoteTrack = track
                    added.add(track to MediaStream(r.streamId.ifBlank { "default" }))
                }
            }
            remoteDesc = sdp
            to
        } ?: return@post sdpObserver.onSetFailure("Called in wrong state: $state (${sdp.type})")
        changeState(next)
        for ((track, stream) in added) observer.onAddTrack(RtpReceiver(track), arrayOf(stream))
        sdpObserver.onSetSuccess()
        maybeConnect()
    }

    /** False when there is no remote description yet or [candidate] names no known m-section. */
    fun addIceCandidate(candidate: IceCandidate): Boolean = synchronized(lock) {
        if (closed || remoteDesc == null) return false
        if (sections.none { it.mid == candidate.sdpMid } && candidate.sdpMLineIndex !in sections.indices) return false
        // The candidate line is never parsed or tried, so a malformed one is stored; WebRTC parses
        // it and returns false when it cannot.
        remoteCandidates.add(candidate)
        true
    }

    fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            state = SignalingState.CLOSED
            connection = PeerConnectionState.CLOSED
        }
    }

    fun dispose() {
        close()
        synchronized(lock) {
            for (s in sections) s.remoteTrack?.dispose()
            sections.clear()
            remoteCandidates.clear()
        }
    }

    private fun post(block: () -> Unit) {
        runCatching { signaling.execute(block) }
    }

    private fun changeState(next: SignalingState) {
        val changed = synchronized(lock) { (state != next).also { state = next } }
        if (changed) observer.onSignalingChange(next)
    }

    /** Emits one host candidate per not yet gathered m-section of the local description. */
    private fun gather(mids: List<String>) {
        val pending = synchronized(lock) {
            sections.withIndex().filter { (_, s) -> s.mid in mids && !s.gathered }
                .onEach { it.value.gathered = true }
        }
        if (pending.isEmpty()) return
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        // The configured ICE servers are ignored, so each m-section gets a single host candidate;
        // WebRTC also gathers server-reflexive and relay candidates through STUN and TURN.
        val address = hostAddress()
        for ((index, s) in pending) {
            if (closed) return
            val line = "candidate:${(s.mid.hashCode() and 0x7fffffff) % 1000000000} 1 udp 2122260223 " +
                "$address $candidatePort typ host generation 0 ufrag $ufrag network-id 1"
            observer.onIceCandidate(IceCandidate(s.mid, index, line))
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    /** CONNECTING, then CONNECTED, the first time both descriptions are set and signalling is stable. */
    private fun maybeConnect() {
        val go = synchronized(lock) {
            val ready = !closed && connection == PeerConnectionState.NEW && state == SignalingState.STABLE &&
                localDesc != null && remoteDesc != null
            if (ready) connection = PeerConnectionState.CONNECTING
            ready
        }
        if (!go) return
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        observer.onConnectionChange(PeerConnectionState.CONNECTING)
        synchronized(lock) {
            if (closed) return
            // It is set without any ICE connectivity check or DTLS handshake, so it never reaches
            // FAILED or DISCONNECTED; WebRTC gets here only after those succeed.
            connection = PeerConnectionState.CONNECTED
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    private fun buildSdp(offer: Boolean, list: List<Section>): String {
        val any = anyAddress()
        val streams = list.flatMap { it.streamIds }.distinct()
        val sb = StringBuilder()
        sb.append("v=0\r\n")
        sb.append("o=- $sessionId $sdpVersion IN IP4 ${InetAddress.getLoopbackAddress().hostAddress}\r\n")
        sb.append("s=-\r\nt=0 0\r\n")
        if (list.isNotEmpty()) sb.append("a=group:BUNDLE ${list.joinToString(" ") { it.mid }}\r\n")
        sb.append("a=msid-semantic: WMS ${streams.joinToString(" ")}".trimEnd()).append("\r\n")
        for (s in list) {
            val video = s.kind == MediaStreamTrack.VIDEO_TRACK_KIND
            val pt = if (video) 96 else 111
            sb.append("m=${s.kind} 9 UDP/TLS/RTP/SAVPF $pt\r\n")
            sb.append("c=IN IP4 $any\r\n")
            sb.append("a=rtcp:9 IN IP4 $any\r\n")
            sb.append("a=ice-ufrag:$ufrag\r\n")
            sb.append("a=ice-pwd:$pwd\r\n")
            sb.append("a=ice-options:trickle\r\n")
            sb.append("a=fingerprint:sha-256 $fingerprint\r\n")
            sb.append("a=setup:${if (offer) "actpass" else "active"}\r\n")
            sb.append("a=mid:${s.mid}\r\n")
            val send = s.sender != null
            val direction = if (offer) {
                if (send) "sendrecv" else "recvonly"
            } else when {
                send && s.remoteSends -> "sendrecv"
                send -> "sendonly"
                s.remoteSends -> "recvonly"
                else -> "inactive"
            }
            sb.append("a=$direction\r\n")
            s.sender?.let { sb.append("a=msid:${s.streamIds.firstOrNull() ?: "-"} ${it.id()}\r\n") }
            sb.append("a=rtcp-mux\r\n")
            // One codec per kind; WebRTC lists every codec its encoder and decoder factories
            // support, with their feedback and extension lines.
            sb.append(if (video) "a=rtpmap:96 VP8/90000\r\n" else "a=rtpmap:111 opus/48000/2\r\n")
        }
        return sb.toString()
    }

    private fun midsOf(sdp: String): List<String> =
        sdp.lineSequence().map { it.trim() }.filter { it.startsWith("a=mid:") }.map { it.removePrefix("a=mid:") }.toList()

    /** The m-sections of [sdp], or null when it is no SDP. */
    private fun parse(sdp: String): List<RemoteSection>? {
        val lines = sdp.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        if (lines.firstOrNull() != "v=0") return null
        val out = mutableListOf<RemoteSection>()
        var kind: String? = null
        var mid = ""
        var direction = "sendrecv"
        var streamId = ""
        var trackId = ""
        fun flush() {
            val k = kind ?: return
            out.add(RemoteSection(mid.ifBlank { out.size.toString() }, k, direction, streamId, trackId))
        }
        for (line in lines) {
            when {
                line.startsWith("m=") -> {
                    flush()
                    kind = line.removePrefix("m=").substringBefore(' ')
                    mid = ""; direction = "sendrecv"; streamId = ""; trackId = ""
                }
                kind == null -> Unit
                line.startsWith("a=mid:") -> mid = line.removePrefix("a=mid:")
                line.startsWith("a=msid:") -> {
                    val parts = line.removePrefix("a=msid:").split(' ')
                    streamId = parts.getOrElse(0) { "" }
                    trackId = parts.getOrElse(1) { "" }
                }
                line in DIRECTIONS -> direction = line.removePrefix("a=")
            }
        }
        flush()
        return out.takeIf { it.isNotEmpty() }
    }

    private fun token(length: Int): String =
        (1..length).map { TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)] }.joinToString("")

    private fun anyAddress(): String = InetAddress.getByAddress(ByteArray(4)).hostAddress ?: ""

    /** The first non-loopback IPv4 address of this host, else the loopback address. */
    private fun hostAddress(): String = runCatching {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress
    }.getOrNull() ?: InetAddress.getLoopbackAddress().hostAddress ?: ""

    private companion object {
        const val TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        val DIRECTIONS = setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive")
    }
}
