/*
 * Draws the full-screen call layer from the session's state flow, redrawing on each new snapshot
 * and drawing nothing while idle. The phase picks the status line and the button set. An incoming
 * call gets decline and accept keys. Outgoing, connecting and active calls get mute, camera and
 * hang-up keys. An ended call gets only a spacer. Button taps go straight back to the session's
 * methods, and a once-a-second ticker refreshes the elapsed time shown while the call is active.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.call.CallPhase
import im.qilin.app.call.CallSession
import im.qilin.app.call.CallSnapshot
import im.qilin.app.data.StanzaFields
import kotlinx.coroutines.delay

private val CallBackdrop = Color(0xF21C2430)
private val CallAccept = Color(0xFF3EA33A)
private val CallHangup = Color(0xFFE53935)
private val CallKey = Color(0x33FFFFFF)
private val CallKeyOn = Color(0xFFFFFFFF)

/**
 * 全屏通话层：来电时接听/拒绝，通话中静音/摄像头/挂断，以及状态文字。空闲时不绘制。
 */
@Composable
fun CallOverlay(calls: CallSession) {
    // Returning before any other composable is called means the ticker effect and the
    // touch-swallowing box only exist for non-idle phases.
    val snap by calls.state.collectAsState()
    if (snap.phase == CallPhase.Idle) return

    // Ticks once a second while the call is live, so the elapsed time stays current.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on phase and connectedAt, so a new connection time restarts the ticker; for any phase
    // but Active the loop exits at once.
    LaunchedEffect(snap.phase, snap.connectedAt) {
        while (snap.phase == CallPhase.Active) {
            now.longValue = System.currentTimeMillis()
            delay(1_000L)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CallBackdrop)
            // Swallows touches so the pages below stay inert during a call.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 96.dp, start = 24.dp, end = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Falls back to the part of the peer address before "@", e.g. "alice@host" gives
            // "alice".
            Text(
                snap.peerName.ifBlank { snap.peer.substringBefore("@") },
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Tabular digits keep each digit the same width, so the ticking timer does not shift
            // sideways.
            Text(
                callStateText(snap, now.longValue),
                color = Color(0xFFB6BDC4),
                fontSize = 15.sp,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
        }
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 56.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (snap.phase) {
                CallPhase.Incoming -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    CallKey("拒绝", CallHangup, Color.White) { calls.decline() }
                    CallKey("接听", CallAccept, Color.White) { calls.accept() }
                }
                CallPhase.Ended -> Spacer(Modifier.height(72.dp))
                else -> {
                    // While Outgoing, the mute and camera keys are drawn dimmed and not tappable;
                    // only hang-up works.
                    val live = snap.phase == CallPhase.Connecting || snap.phase == CallPhase.Active
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        CallKey(
                            if (snap.muted) "取消静音" else "静音",
                            if (snap.muted) CallKeyOn else CallKey,
                            if (snap.muted) Color(0xFF222222) else Color.White,
                            enabled = live,
                        ) { calls.toggleMute() }
                        CallKey(
                            if (snap.cameraOn) "关摄像头" else "开摄像头",
                            if (snap.cameraOn) CallKeyOn else CallKey,
                            if (snap.cameraOn) Color(0xFF222222) else Color.White,
                            // The camera permission is only asked for video calls.
                            enabled = live && snap.video,
                        ) { calls.toggleCamera() }
                    }
                    Spacer(Modifier.height(28.dp))
                    CallKey("挂断", CallHangup, Color.White) { calls.hangup() }
                }
            }
        }
    }
}

/** State line under the peer's name; the elapsed time while connected. */
private fun callStateText(snap: CallSnapshot, nowMs: Long): String {
    // Maps the phase to the status text; only the Active branch depends on nowMs, the ticking time
    // passed in.
    val media = if (snap.video) "视频通话" else "语音通话"
    return when (snap.phase) {
        CallPhase.Outgoing -> "正在呼叫…（$media）"
        CallPhase.Incoming -> "邀请你进行$media"
        CallPhase.Connecting -> "正在连接…"
        CallPhase.Active -> {
            // An unset connectedAt (0) shows 0:00 and a negative gap is clamped; e.g. 125000 ms
            // gives 125 s, shown as "2:05".
            val elapsed = if (snap.connectedAt > 0) nowMs - snap.connectedAt else 0L
            val sec = (elapsed.coerceAtLeast(0L) / 1000L).toInt()
            "%d:%02d".format(sec / 60, sec % 60) +
                if (snap.video && !snap.hasRemoteVideo) " · 对方未开摄像头" else ""
        }
        // Reads the wall clock here because the ticker has stopped once the phase is no longer
        // Active.
        CallPhase.Ended -> if (snap.connectedAt > 0) {
            "通话已结束 " + StanzaFields.callDurationLabel(System.currentTimeMillis() - snap.connectedAt)
        } else {
            "通话已结束"
        }
        CallPhase.Idle -> ""
    }
}

/**
 * A round 64dp key with its label underneath; when disabled its fill drops to 40% alpha and no
 * click handler is attached, while the full label stays the accessibility description.
 */
@Composable
private fun CallKey(
    label: String,
    fill: Color,
    ink: Color,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(if (enabled) fill else fill.copy(alpha = 0.4f))
                .semantics { contentDescription = label }
                .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // Only the first two characters fit inside the circle, e.g. "取消静音" shows "取消".
            Text(label.take(2), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text(label, color = Color.White, fontSize = 12.sp)
    }
}
