/*
 * Two ColumnScope overloads fill side cards and rely on the caller's Column for vertical stacking.
 * One draws a centred gradient icon tile, tinted with the given colour, above explanatory text.
 * The other shows a mute toggle row and, for chat dialogs only, a divider and an auto-delete row.
 */
package im.qilin.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import im.qilin.app.data.ChatRepository
import kotlinx.coroutines.CoroutineScope

// 设备页说明卡：渐变底图标 + 居中说明文字。
@Composable
internal fun ColumnScope.SideCardContent(blue: Color) {
    // Rounded 88dp tile with a light blue gradient. clip precedes background, so the gradient
    // respects the 24dp corners.
    Box(
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .size(88.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(listOf(Color(0xFFE8F4FF), Color(0xFFD6EBFF)))),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative, so contentDescription is null. The 56dp image leaves a 16dp
        // margin on each side.
        Image(
            painter = painterResource(R.drawable.ic_nav_device_line),
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            colorFilter = ColorFilter.tint(blue),
        )
    }
    Spacer(modifier = Modifier.height(14.dp))
    Text(
        text = "在其它设备登录后，可在此查看并管理活跃会话。",
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFF5C6773),
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp,
    )
}

@Composable
internal fun ColumnScope.SideCardContent(
    muted: MutableState<Boolean>,
    scope: CoroutineScope,
    chat: ChatRepository,
    dialogId: String,
    context: Context,
    kind: String,
    peer: String,
) {
    // This delegated read subscribes the composable to muted, so the row recomposes when the
    // toggle flips it.
    val isMuted by muted
    // Memoised on its five inputs, so the same callback is reused across recompositions until one
    // of them changes.
    val onToggle = remember(muted, scope, chat, dialogId, context) {
        toggleMuteAction(scope, muted, context, chat, dialogId)
    }
    MutePrefRow(isMuted = isMuted, onToggle = onToggle)
    // Only chat dialogs get the divider and the auto-delete row, and kind and peer are forwarded
    // to that row unchanged.
    if (kind == "chat") {
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(WebColors.rowLine)
        )
        AutoDeletePrefRow(dialogId, kind, peer, chat)
    }
}
