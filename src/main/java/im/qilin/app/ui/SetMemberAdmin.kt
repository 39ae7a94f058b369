/*
 * Grants or revokes admin for one member by running MemberAdminAction on the IO dispatcher. A null
 * result flips isAdmin in the list state and toasts the change, and otherwise the returned message
 * is toasted.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setMemberAdmin(
    context: Context,
    next: Boolean,
    name: String,
    kind: String,
    chat: ChatRepository,
    peer: String,
    member: ChatRepository.RoomMember,
    rows: MutableState<List<ChatRepository.RoomMember>>
) {
    val err = withContext(Dispatchers.IO) {
        // The action object is invoked with the IO coroutine scope as its argument.
        MemberAdminAction(kind, chat, peer, member, next)(this)
    }
    if (err == null) {
        // Only rows matching userId are copied with the new flag, and other rows are kept
        // unchanged.
        rows.value = rows.value.map { item ->
            if (item.userId == member.userId) item.copy(isAdmin = next) else item
        }
        showToast(
            context,
            if (next) "已将 $name 设为管理员"
            else "已取消 $name 的管理员"
        )
    } else {
        showToast(context, err)
    }
}
