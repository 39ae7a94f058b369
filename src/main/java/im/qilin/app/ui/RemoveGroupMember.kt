/*
 * Kicks one member on the IO dispatcher. A null result drops that member from the shared list
 * state and shows a removal toast, and any other result is shown as the toast instead.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeGroupMember(
    context: Context,
    kind: String,
    name: String,
    chat: ChatRepository,
    peer: String,
    member: ChatRepository.RoomMember,
    rows: MutableState<List<ChatRepository.RoomMember>>
) {
    val err = withContext(Dispatchers.IO) {
        // Chatroom kicks use the moderation call. Other kinds go through kickRoomMember with the
        // kind and display name.
        if (kind == "chatroom") chat.moderateChatroom(peer, "kick", member.userId)
        else chat.kickRoomMember(kind, peer, member.userId, name)
    }
    if (err == null) {
        // Every row with this userId is dropped.
        rows.value = rows.value.filter { it.userId != member.userId }
        showToast(context, if (kind == "channel") "已将 $name 移出频道" else "已将 $name 移出群聊")
    } else {
        showToast(context, err)
    }
}
