package im.qilin.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.qilin.app.data.ChatRepository
import kotlinx.coroutines.CoroutineScope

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
    val isMuted by muted
    // Keyed on these inputs so the toggle lambda is rebuilt only when one of them changes, not on
    // every recomposition.
    val onToggle = remember(muted, scope, chat, dialogId, context) {
        toggleMuteAction(scope, muted, context, chat, dialogId)
    }
    MutePrefRow(isMuted = isMuted, onToggle = onToggle)
    // The divider and auto-delete row appear only when kind is exactly "chat"; other kinds show
    // the mute row alone.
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
