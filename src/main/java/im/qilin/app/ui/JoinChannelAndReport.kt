/*
 * Joins a channel off the main thread, then clears the joining flag and reports the outcome in a
 * toast; on success it also reloads the room into the given state holders through reloadRoom.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.ChatroomDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun joinChannelAndReport(
    context: Context,
    chat: ChatRepository,
    dialogId: String,
    joining: MutableState<Boolean>,
    scope: CoroutineScope,
    onRoomAvatar: (String) -> Unit,
    kind: String,
    chatroomMeta: MutableState<ChatroomDto?>,
    displayTitle: MutableState<String>,
    avatar: MutableState<String>,
    groupMeta: MutableState<ChatRepository.GroupMeta?>,
    channelMeta: MutableState<ChatRepository.ChannelMeta?>,
) {
    // The join runs on the IO dispatcher, and execution then resumes on the caller's context,
    // where the state writes and toasts happen.
    val result = withContext(Dispatchers.IO) {
        joinChannelResult(chat, dialogId)
    }
    // The flag is cleared before the result is checked, so it resets on both success and failure.
    joining.value = false
    result.fold(
        onSuccess = {
            showToast(context, "已订阅")
            reloadRoom(
                scope,
                onRoomAvatar,
                kind,
                chat,
                dialogId,
                chatroomMeta,
                displayTitle,
                avatar,
                groupMeta,
                channelMeta,
            )
        },
        onFailure = { e -> showToast(context, e.message ?: "订阅失败") },
    )
}
