/*
 * Returns the click handler for the mute switch. The handler flips the state at once, saves the
 * new value on IO inside scope, and then shows a toast. A failed save puts the previous value
 * back.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the mute toggle of the chat-info page: the switch flips at once, the new value is saved
 * for [dialogId] on IO, and a failed save flips it back with a toast.
 */
internal fun toggleMuteAction(
    scope: CoroutineScope,
    muted: MutableState<Boolean>,
    context: Context,
    chat: ChatRepository,
    dialogId: String,
): () -> Unit = {
    val next = !muted.value
    muted.value = next
    scope.launch {
        // Runs on IO and resumes with setMuted's Boolean result for this dialog.
        val ok = withContext(Dispatchers.IO) { chat.setMuted(dialogId, next) }
        if (ok) {
            // The toast text follows the value just saved: 已开启消息免打扰 when muting, 已关闭消息免打扰 when
            // unmuting.
            showToast(context, if (next) "已开启消息免打扰" else "已关闭消息免打扰")
        } else {
            // !next is the value from before the tap, so the switch returns to where it started.
            muted.value = !next
            showToast(context, "设置失败")
        }
    }
}
