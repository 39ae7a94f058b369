package im.qilin.app.call

/** 通话状态快照。initiator：本次通话的发起方标识。 */
data class CallSnapshot(
    val phase: CallPhase = CallPhase.Idle,
    val callId: String = "",
    val peer: String = "",
    val peerName: String = "",
    val video: Boolean = false,
    val muted: Boolean = false,
    val cameraOn: Boolean = false, // 视频通话中是否在发本端摄像头（与音频 muted 独立）
    val connectedAt: Long = 0L,
    val initiator: String = "",
    val hasRemoteVideo: Boolean = false,
    val hasLocalVideo: Boolean = false,
)
