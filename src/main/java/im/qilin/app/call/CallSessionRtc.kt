/*
 * Sends call signalling through CallSession. A trickled ICE candidate is packed as JSON into a
 * call-signal message of type "ice". A connecting or active call is hung up while holding the gate
 * lock.
 */
package im.qilin.app.call

import org.json.JSONObject

internal suspend fun CallSession.sendIceCandidate(
    cur: CallSnapshot,
    candidate: String,
    mid: String,
    line: Int,
) {
    val body = JSONObject().put("candidate", candidate).put("sdpMid", mid).put("sdpMLineIndex", line).toString()
    send(cur.peer, "call-signal", cur.callId, cur.video, initiatorOf(cur), "ice", body)
}

/** 仍在连接或通话中时：通知对端挂断（附已通话时长），然后自身收尾。 */
internal suspend fun CallSession.hangupIfConnected() {
    gate.lock()
    try {
        val cur = _state.value
        if (cur.phase == CallPhase.Active || cur.phase == CallPhase.Connecting) {
            // Duration is 0 when connectedAt was never set, for example when hanging up while
            // still Connecting.
            val total = if (cur.connectedAt > 0) System.currentTimeMillis() - cur.connectedAt else 0L
            send(cur.peer, "call-hangup", cur.callId, cur.video, initiatorOf(cur), totalMs = total)
            finish()
        }
    } finally {
        gate.unlock()
    }
}
