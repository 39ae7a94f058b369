/*
 * Lifts a chatroom mute on the IO dispatcher for any kind of room. When the result is null, it
 * clears muteUntil for that member in the list state.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unmuteGroupMember(
    context: Context,
    chat: ChatRepository,
    peer: String,
    member: ChatRepository.RoomMember,
    rows: MutableState<List<ChatRepository.RoomMember>>
) {
    val err = withContext(Dispatchers.IO) { chat.moderateChatroom(peer, "unmute", member.userId) }
    if (err == null) {
        rows.value = rows.value.map { item ->
            if (item.userId == member.userId) item.copy(muteUntil = "") else item
        }
    }
    // The toast always shows, with the returned message on failure and a fixed unmute notice on
    // success.
    showToast(context, err ?: "已解除禁言")
}
