package im.qilin.app.call

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * 把 SDP 的行尾统一为 \r\n（末行也以 \r\n 结尾）。
 * 仅在以 v= 开头时才处理，否则只去掉首尾空白。
 */
internal fun normalizeSdp(raw: String): String {
    // Lone \r and \r\n are first folded to \n, so "v=0\rs=-\n" ends up as "v=0\r\ns=-\r\n".
    val u = raw.replace("\r\n", "\n").replace('\r', '\n').trim()
    // Input not starting with v= is only trimmed and keeps its original line endings.
    return if (u.startsWith("v=")) u.split('\n').joinToString("\r\n") + "\r\n" else raw.trim()
}

internal suspend fun PeerConnection.awaitCreate(block: (SdpObserver) -> Unit): SessionDescription =
    suspendCancellableCoroutine { cont ->
        block(object : SdpObserver {
            // Once the continuation is cancelled or already resumed, later callbacks are skipped,
            // since a second resume would throw.
            override fun onCreateSuccess(sdp: SessionDescription) { if (cont.isActive) cont.resume(sdp) }
            override fun onCreateFailure(error: String?) { if (cont.isActive) cont.resumeWithException(IllegalStateException(error ?: "sdp")) }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        })
    }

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
