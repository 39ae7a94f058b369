/*
 * Runs at most one 1:1 call at a time, moving it from Idle through Outgoing or Incoming, then
 * Connecting and Active, to Ended and back to Idle. Each step is published as a CallSnapshot on
 * the state flow, with short texts on the toasts flow. User actions and incoming notices from
 * onXmpp each apply their change inside gate. Engine callbacks come back through onConnection and
 * relayIce. ICE candidates on both sides wait in queues until the matching description has been
 * sent or applied. finish is the one exit path: it closes the engine, clears per-call state and
 * returns the snapshot to its default after a short Ended display.
 */
package im.qilin.app.call

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import im.qilin.app.data.CallSignaling
import im.qilin.app.data.PeerNames
import im.qilin.app.data.SessionStore
import im.qilin.app.data.StanzaFields
import im.qilin.xmpp.IncomingChat
import im.qilin.xmpp.WireExtras
import im.qilin.xmpp.XmppSession
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.webrtc.PeerConnection

/**
 * 1:1 语音/视频通话控制器：呼叫、来电、接听、挂断，以及经 XMPP 的信令。
 *
 * 信令是发给对端裸 JID 的 chat 消息，带 `<notice xmlns="urn:qilin:im:notice" kind="call-…"
 * callId initiator media [sub] [durationMs]/>`；SDP（invite 带 offer，accept 带 answer，
 * call-signal sub=offer/answer 用于重协商）或 ICE JSON（call-signal sub=ice）放在消息正文里。
 * 结果类（hangup/reject/cancel/timeout/busy）由接收端存成通话气泡。
 *
 * 所有状态变更都在 [gate] 内进行；[finish] 不再加锁。
 */
class CallSession(
    context: Context,
    private val store: SessionStore,
    private val xmppProvider: () -> XmppSession?,
    private val peers: PeerNames,
) {
    /**
     * The engine and the ringtone are built from the application context, so this long-lived
     * controller keeps no Activity alive.
     */
    private val app: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failing coroutine, such as a ring timeout or an ICE relay, from
     * cancelling the scope and every other job of the call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Serializes every state change of the current call. */
    internal val gate = Mutex()

    /**
     * Plain assignments happen inside gate. The delayed reset in finish and the engine's
     * onRemoteVideo callback change it through update without the lock.
     */
    internal val _state = MutableStateFlow(CallSnapshot())
    val state: StateFlow<CallSnapshot> = _state.asStateFlow()

    /**
     * tryEmit never suspends. With no collector a message is simply lost, and once eight messages
     * wait unread for a slow collector, further ones are dropped as well.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /** Short user-facing messages (declined, busy, failed …). */
    val toasts: SharedFlow<String> = _toasts.asSharedFlow()

    /** The engine, created on the first call and reused; [QilinRtc.close] ends each call. */
    private var rtc: QilinRtc? = null

    /** Incoming offer, kept until the user accepts. */
    private var remoteOffer: String = ""

    /** True once the peer's description was applied; ICE arriving earlier waits in [inIce]. */
    private var remoteApplied = false
    /**
     * Entries are (candidate, sdpMid, sdpMLineIndex). The list is only touched from code already
     * running inside gate: onSignal, remoteDescriptionApplied and resetCallState.
     */
    private val inIce = mutableListOf<Triple<String, String, Int>>()

    /** True once our own description went out; our ICE gathered earlier waits in [outIce]. */
    private val iceLock = Any()
    /**
     * These two use iceLock rather than gate because relayIce runs from the engine's callback
     * without taking gate.
     */
    private var descriptionSent = false
    private val outIce = mutableListOf<Triple<String, String, Int>>()

    /**
     * The ring timeout of the current call. It is cancelled by accept, by an incoming call-accept
     * and by finish, so a timeout cannot end a call that has moved on.
     */
    private var ringJob: Job? = null
    /**
     * Non-null only while an incoming call is ringing here.
     */
    private var ringtone: Ringtone? = null

    /** Place a call to [peer] (bare JID). Ignored while another call is in progress. */
    fun start(peer: String, peerName: String, video: Boolean) {
        // Returns at once; the caller learns the outcome from state and toasts.
        scope.launch {
            gate.withLock {
                val cur = _state.value
                // Ended counts as free, so a new call can be placed during the brief Ended display
                // after the previous one.
                if (cur.phase != CallPhase.Idle && cur.phase != CallPhase.Ended) {
                    _toasts.tryEmit("正在通话中")
                    return@withLock
                }
                val self = selfJid()
                val x = xmppProvider()
                if (self.isBlank() || x == null) {
                    _toasts.tryEmit("未连接服务，请稍后再试")
                    return@withLock
                }
                // A fresh id for each call. Every notice of the call carries it, and onXmpp
                // matches replies to it.
                val callId = UUID.randomUUID().toString()
                // Cleared before the new snapshot so that queued ICE and the description flags of
                // an earlier call do not carry over.
                resetCallState()
                _state.value = CallSnapshot(
                    phase = CallPhase.Outgoing,
                    callId = callId,
                    peer = peer,
                    peerName = peerName.ifBlank { peers.resolve(peer) },
                    video = video,
                    cameraOn = video,
                    initiator = self,
                )
                // An exception from the engine and a send that returns false both end up as ok =
                // false.
                val ok = runCatching {
                    val engine = engine()
                    engine.startLocal(video)
                    val offer = engine.createOffer()
                    // Read back from the engine after startLocal, so the UI shows what the engine
                    // has rather than only the requested video flag.
                    _state.update { it.copy(hasLocalVideo = engine.hasLocalVideo()) }
                    send(peer, "call-invite", callId, video, self, body = offer)
                }.getOrDefault(false)
                if (!ok) {
                    _toasts.tryEmit("呼叫失败")
                    finish()
                    return@withLock
                }
                // Runs only after the invite, which carries the offer, has gone out, so our queued
                // candidates never reach the peer before the offer.
                descriptionDelivered()
                // Unanswered: the caller ends it and tells the peer.
                ringJob = scope.launch {
                    delay(RING_TIMEOUT_MS)
                    gate.withLock {
                        val now = _state.value
                        // Both checks are needed because the job can fire after the call changed.
                        // For example, if the call is answered at 20 s, the phase at 45 s is
                        // Connecting and nothing is sent.
                        if (now.callId == callId && now.phase == CallPhase.Outgoing) {
                            send(now.peer, "call-timeout", callId, now.video, now.initiator)
                            _toasts.tryEmit("对方无应答")
                            finish()
                        }
                    }
                }
            }
        }
    }

    /** Accept the ringing incoming call. */
    fun accept() {
        scope.launch {
            gate.withLock {
                val cur = _state.value
                // A second tap finds Connecting and does nothing.
                if (cur.phase != CallPhase.Incoming) return@withLock
                stopRinging()
                ringJob?.cancel()
                // cameraOn follows the invite's media, so a video invite is answered with the
                // camera on.
                _state.value = cur.copy(phase = CallPhase.Connecting, cameraOn = cur.video)
                val answer = runCatching {
                    val engine = engine()
                    // remoteOffer is the SDP stored when the invite arrived; applyOffer's result
                    // is our answer.
                    engine.applyOffer(remoteOffer, cur.video).also {
                        _state.update { s -> s.copy(hasLocalVideo = engine.hasLocalVideo()) }
                    }
                }.getOrNull()
                // The caller is told with call-reject, so its Outgoing call ends through its
                // reject branch.
                if (answer == null) {
                    send(cur.peer, "call-reject", cur.callId, cur.video, cur.initiator)
                    _toasts.tryEmit("接听失败")
                    finish()
                    return@withLock
                }
                // The offer is the remote description on this side, so ICE that came in while
                // ringing can be added now.
                remoteDescriptionApplied()
                // If the answer cannot be sent, nothing reaches the caller. The caller stays
                // Outgoing until its own 45 s timeout sends call-timeout.
                if (!send(cur.peer, "call-accept", cur.callId, cur.video, cur.initiator, body = answer)) {
                    _toasts.tryEmit("接听失败")
                    finish()
                    return@withLock
                }
                // Our candidates gathered while building the answer go out only after the answer.
                descriptionDelivered()
            }
        }
    }

    /** Decline the ringing incoming call. */
    fun decline() {
        scope.launch {
            gate.withLock {
                val cur = _state.value
                if (cur.phase != CallPhase.Incoming) return@withLock
                // The reject carries the initiator from the invite, not our own JID.
                send(cur.peer, "call-reject", cur.callId, cur.video, cur.initiator)
                finish()
            }
        }
    }

    /** Hang up: cancels an unanswered outgoing call, declines an incoming one, ends a live one. */
    fun hangup() {
        scope.launch {
            // The phase is read without gate only to pick a branch. The Outgoing branch checks
            // again under the lock, and decline checks again in its own coroutine, because the
            // call may change in between.
            when (_state.value.phase) {
                CallPhase.Outgoing -> gate.withLock {
                    val cur = _state.value
                    if (cur.phase != CallPhase.Outgoing) return@withLock
                    // On the peer's side, call-cancel ends the ringing call through the
                    // cancel/timeout/hangup branch, with no toast.
                    send(cur.peer, "call-cancel", cur.callId, cur.video, cur.initiator)
                    finish()
                }
                CallPhase.Incoming -> decline()
                CallPhase.Connecting, CallPhase.Active -> hangupIfConnected()
                else -> Unit
            }
        }
    }

    /** Mute or unmute the microphone. */
    fun toggleMute() {
        scope.launch {
            gate.withLock {
                val cur = _state.value
                if (cur.phase == CallPhase.Idle || cur.phase == CallPhase.Ended) return@withLock
                val muted = !cur.muted
                rtc?.setMuted(muted)
                _state.value = cur.copy(muted = muted)
            }
        }
    }

    /** Turn the camera on or off; a camera added to a voice call is negotiated with the peer. */
    fun toggleCamera() {
        scope.launch {
            gate.withLock {
                val cur = _state.value
                // The camera can only be toggled once the call is connecting or live.
                if (cur.phase != CallPhase.Connecting && cur.phase != CallPhase.Active) return@withLock
                val engine = rtc ?: return@withLock
                val on = !cur.cameraOn
                // A true result starts renegotiation. A new offer is sent as call-signal with sub
                // "offer", and the peer's answer comes back through onSignal.
                val created = runCatching { engine.setCameraOn(on) }.getOrElse {
                    _toasts.tryEmit("无法使用摄像头")
                    return@withLock
                }
                _state.value = _state.value.copy(cameraOn = on, hasLocalVideo = engine.hasLocalVideo())
                if (created) {
                    val offer = runCatching { engine.createOffer() }.getOrNull() ?: return@withLock
                    send(cur.peer, "call-signal", cur.callId, cur.video, initiatorOf(cur), "offer", offer)
                }
            }
        }
    }

    /** Engine context for video renderers, or null before the first call. */
    fun rtc(): QilinRtc? = rtc

    /**
     * A 1:1 `call-*` notice for [account] (live, carbon or archive). Archived and stale
     * invites are ignored; a carbon of our own accept/reject means another device took the call.
     */
    suspend fun onXmpp(account: String, chat: IncomingChat) {
        // Only notices for the signed-in account are handled. The comparison uses the bare JID and
        // ignores case.
        if (!account.equals(selfJid(), ignoreCase = true)) return
        val notice = chat.notice ?: return
        // The kind attribute of the notice wins; the chat's noticeKind is the fallback.
        val kind = notice["kind"].orEmpty().ifBlank { chat.noticeKind }
        if (!CallSignaling.isCallKind(kind)) return
        val callId = notice["callId"].orEmpty()
        // Archived messages never start or change a call, whatever their kind.
        if (callId.isBlank() || chat.archived) return
        // For a carbon of our own message the peer is the dialog it was sent to; otherwise it is
        // the sender's bare JID.
        val peer = bare(if (chat.mine) chat.dialogId else chat.fromBare)
        // Any media value other than "video" is treated as voice.
        val video = notice["media"] == "video"
        val initiator = notice["initiator"].orEmpty()
        gate.withLock {
            val cur = _state.value
            val same = cur.callId == callId
            // Our own messages never start or change a call here, apart from the one case below.
            if (chat.mine) {
                // Another device of this account answered or declined the call ringing here.
                if (same && cur.phase == CallPhase.Incoming && kind in setOf("call-accept", "call-reject", "call-busy")) {
                    finish()
                }
                return@withLock
            }
            when (kind) {
                "call-invite" -> {
                    // Only invites are checked for age. An invite whose stamp cannot be parsed is
                    // not treated as stale.
                    if (isStale(chat.stamp)) return@withLock
                    // A second copy of the invite for the current call is ignored.
                    if (same) return@withLock
                    // The busy reply leaves the current call untouched. The caller's Outgoing call
                    // ends through its call-busy branch.
                    if (cur.phase != CallPhase.Idle && cur.phase != CallPhase.Ended) {
                        send(peer, "call-busy", callId, video, initiator)
                        return@withLock
                    }
                    resetCallState()
                    // The invite's body is the SDP offer, used later by accept.
                    remoteOffer = chat.body
                    _state.value = CallSnapshot(
                        phase = CallPhase.Incoming,
                        callId = callId,
                        peer = peer,
                        peerName = peers.resolve(peer).ifBlank { chat.fromName },
                        video = video,
                        cameraOn = video,
                        initiator = initiator.ifBlank { peer },
                    )
                    startRinging()
                    // onXmpp itself does nothing when a call-ringing notice arrives; it falls into
                    // the else branch.
                    send(peer, "call-ringing", callId, video, initiator.ifBlank { peer })
                    // Nobody answered here: stop ringing (the caller reports the timeout).
                    ringJob = scope.launch {
                        // Fires at 50 s, 5 s after the caller's 45 s timeout. The caller's
                        // call-timeout normally arrives first, so this job only ends ringing that
                        // was never told to stop.
                        delay(RING_TIMEOUT_MS + 5_000L)
                        gate.withLock {
                            val now = _state.value
                            if (now.callId == callId && now.phase == CallPhase.Incoming) finish()
                        }
                    }
                }
                "call-accept" -> {
                    // Only an accept for our own outgoing call is handled.
                    if (!same || cur.phase != CallPhase.Outgoing) return@withLock
                    ringJob?.cancel()
                    _state.value = cur.copy(phase = CallPhase.Connecting)
                    // start already created the engine, so engine() returns the same instance.
                    val ok = runCatching { engine().applyAnswer(chat.body) }.isSuccess
                    if (!ok) {
                        // The callee, now Connecting, ends through its call-hangup branch and
                        // shows the call-ended toast.
                        send(cur.peer, "call-hangup", callId, cur.video, initiatorOf(cur))
                        _toasts.tryEmit("通话连接失败")
                        finish()
                        return@withLock
                    }
                    // Flushes ICE that the callee sent while we were still ringing out.
                    remoteDescriptionApplied()
                }
                "call-signal" -> {
                    // Signals are also taken while Outgoing or Incoming, so candidates that arrive
                    // early are queued rather than lost.
                    if (!same || cur.phase == CallPhase.Idle || cur.phase == CallPhase.Ended) return@withLock
                    onSignal(cur, notice["sub"].orEmpty(), chat.body)
                }
                "call-reject", "call-busy" -> {
                    // Reject and busy only end a call we placed that has not been answered yet.
                    if (!same || cur.phase != CallPhase.Outgoing) return@withLock
                    _toasts.tryEmit(if (kind == "call-busy") "对方忙线中" else "对方已拒绝")
                    finish()
                }
                "call-cancel", "call-timeout", "call-hangup" -> {
                    if (!same || cur.phase == CallPhase.Idle || cur.phase == CallPhase.Ended) return@withLock
                    // Only hangup shows a toast; cancel and timeout end the call silently.
                    if (kind == "call-hangup") _toasts.tryEmit("通话已结束")
                    finish()
                }
                else -> Unit
            }
        }
    }

    /** In-call signalling: ICE candidates and renegotiation offers/answers. Runs inside [gate]. */
    private suspend fun onSignal(cur: CallSnapshot, sub: String, body: String) {
        when (sub) {
            "ice" -> {
                // A body that is not JSON is dropped. A missing sdpMLineIndex reads as 0.
                val json = runCatching { JSONObject(body) }.getOrNull() ?: return
                val ice = Triple(json.optString("candidate"), json.optString("sdpMid"), json.optInt("sdpMLineIndex"))
                // Candidates can arrive before the call is accepted here, when there is no engine yet.
                val engine = rtc
                // The callee has no engine before accepting, and the caller has not applied a
                // remote description before call-accept. In both cases the candidate waits in
                // inIce.
                if (remoteApplied && engine != null) engine.addIce(ice.first, ice.second, ice.third) else inIce.add(ice)
            }
            "offer" -> {
                // A renegotiation offer is answered with our current cameraOn.
                val engine = rtc ?: return
                val answer = runCatching { engine.applyOffer(body, cur.cameraOn) }.getOrNull() ?: return
                send(cur.peer, "call-signal", cur.callId, cur.video, initiatorOf(cur), "answer", answer)
            }
            "answer" -> runCatching { rtc?.applyAnswer(body) }
        }
    }

    /**
     * Sends one signalling message to [peer]; the SDP/ICE goes in the body, a result kind carries
     * its human text there. False when offline or the send failed.
     */
    internal suspend fun send(
        peer: String,
        kind: String,
        callId: String,
        video: Boolean,
        initiator: String,
        sub: String = "",
        body: String = "",
        totalMs: Long = 0L,
    ): Boolean {
        // Without a session nothing is sent, and the result is false.
        val x = xmppProvider() ?: return false
        // sub and durationMs are always present, left empty when not used. durationMs is only
        // filled for a positive totalMs.
        val notice = linkedMapOf(
            "kind" to kind,
            "callId" to callId,
            "initiator" to initiator,
            "media" to if (video) "video" else "voice",
            "sub" to sub,
            "durationMs" to if (totalMs > 0) totalMs.toString() else "",
        )
        // Without an SDP or ICE body, the text comes from StanzaFields.callResultBody. Its
        // outgoing flag is true when the peer is the call's initiator.
        val text = body.ifBlank {
            StanzaFields.callResultBody(kind, video, outgoing = initiator.equals(peer, ignoreCase = true))
        }
        // Only the success of the chat send counts; its payload is ignored.
        return x.sendChat(peer, text, WireExtras(notice = notice)).isSuccess
    }

    /** The bare JID of whoever placed [cur]. */
    internal fun initiatorOf(cur: CallSnapshot): String =
        cur.initiator.ifBlank { if (cur.phase == CallPhase.Incoming) cur.peer else selfJid() }

    /**
     * Ends the current call locally: stops ringing and the engine, then shows Ended briefly before
     * Idle. Called with [gate] held; it does not lock [gate] itself.
     */
    internal fun finish() {
        // Ringing and the timeout job stop first, so neither outlives the call.
        stopRinging()
        ringJob?.cancel()
        ringJob = null
        // An error while closing is ignored, so the state below is always reset.
        runCatching { rtc?.close() }
        resetCallState()
        // callId, peer and name are kept so the Ended screen still shows who the call was with.
        val ended = _state.value.copy(phase = CallPhase.Ended, muted = false, hasRemoteVideo = false, hasLocalVideo = false)
        _state.value = ended
        scope.launch {
            delay(ENDED_VISIBLE_MS)
            // The snapshot is reset only if nothing changed since finish. If a new call starts
            // within the 1.5 s, its state differs from ended and is left alone.
            _state.update { if (it == ended) CallSnapshot() else it }
        }
    }

    private fun engine(): QilinRtc {
        // The engine is created once, on first need, and reused for later calls.
        rtc?.let { return it }
        val created = QilinRtc(app)
        // Engine callbacks are moved into scope, so gate and suspending sends can be used from
        // them. A null line index becomes 0.
        created.onIce = { candidate, mid, line -> scope.launch { relayIce(candidate, mid, line ?: 0) } }
        created.onConnection = { st -> scope.launch { onConnection(st) } }
        // Remote video changes bypass gate and update the snapshot directly.
        created.onRemoteVideo = { has -> _state.update { it.copy(hasRemoteVideo = has) } }
        rtc = created
        return created
    }

    private suspend fun onConnection(st: PeerConnection.PeerConnectionState) {
        when (st) {
            PeerConnection.PeerConnectionState.CONNECTED -> gate.withLock {
                val cur = _state.value
                // Outgoing is also promoted, so a connection that comes up before call-accept has
                // been handled still shows as Active. connectedAt is wall-clock milliseconds.
                if (cur.phase == CallPhase.Connecting || cur.phase == CallPhase.Outgoing) {
                    _state.value = cur.copy(phase = CallPhase.Active, connectedAt = System.currentTimeMillis())
                }
            }
            // Other states, such as disconnected, are ignored here.
            PeerConnection.PeerConnectionState.FAILED -> {
                _toasts.tryEmit("通话连接失败")
                hangupIfConnected()
            }
            else -> Unit
        }
    }

    /** Our ICE goes out after our description, so the peer never gets a candidate for an unknown call. */
    private suspend fun relayIce(candidate: String, mid: String, line: Int) {
        // State is read without gate; a candidate gathered after the call ended is dropped.
        val cur = _state.value
        if (cur.phase == CallPhase.Idle || cur.phase == CallPhase.Ended) return
        // The check and the add share one lock with the flip in descriptionDelivered. A candidate
        // is therefore either queued before the drain or sent after it, and none is lost between
        // the two.
        val queued = synchronized(iceLock) {
            if (!descriptionSent) outIce.add(Triple(candidate, mid, line))
            !descriptionSent
        }
        // The send happens outside the lock, because send suspends.
        if (!queued) sendIceCandidate(cur, candidate, mid, line)
    }

    private suspend fun descriptionDelivered() {
        // The flag is set and the queue copied and cleared in one step. The sends then run outside
        // the lock.
        val drained = synchronized(iceLock) {
            descriptionSent = true
            outIce.toList().also { outIce.clear() }
        }
        val cur = _state.value
        for ((c, mid, line) in drained) sendIceCandidate(cur, c, mid, line)
    }

    private suspend fun remoteDescriptionApplied() {
        // Set before draining, and everything here runs inside gate, so onSignal cannot queue a
        // candidate that misses this drain.
        remoteApplied = true
        val engine = rtc ?: return
        val pending = inIce.toList()
        inIce.clear()
        for ((c, mid, line) in pending) engine.addIce(c, mid, line)
    }

    /**
     * Clears only the per-call negotiation state; the engine and the snapshot are left as they
     * are.
     */
    private fun resetCallState() {
        remoteOffer = ""
        remoteApplied = false
        inIce.clear()
        synchronized(iceLock) {
            descriptionSent = false
            outIce.clear()
        }
    }

    private fun startRinging() {
        // Stopping first means a second incoming call never leaves an earlier ringtone playing.
        stopRinging()
        // If no ringtone can be obtained, ringtone stays null and the call rings silently.
        ringtone = runCatching {
            RingtoneManager.getRingtone(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        }.getOrNull()
        runCatching { ringtone?.play() }
    }

    private fun stopRinging() {
        runCatching { ringtone?.stop() }
        ringtone = null
    }

    /**
     * Blank when there is no session; start treats that as not connected.
     */
    private fun selfJid(): String = bare(store.session?.jid.orEmpty())

    /** An invite stamped long ago (archive or offline delivery) no longer rings. */
    private fun isStale(stamp: String): Boolean {
        // For example, an invite stamped 60 s ago gives 60000 > 45000 and is ignored. A blank or
        // unparsable stamp counts as fresh.
        val at = runCatching { Instant.parse(stamp) }.getOrNull() ?: return false
        return Duration.between(at, Instant.now()).toMillis() > RING_TIMEOUT_MS
    }

    /**
     * Drops the resource part; a JID without one only loses its surrounding whitespace.
     */
    private fun bare(jid: String): String = jid.substringBefore("/").trim()

    private companion object {
        // Used by the caller's timeout directly, by the callee's ring stop with 5 s added, and as
        // the age limit for invites.
        const val RING_TIMEOUT_MS = 45_000L
        const val ENDED_VISIBLE_MS = 1_500L
    }
}
