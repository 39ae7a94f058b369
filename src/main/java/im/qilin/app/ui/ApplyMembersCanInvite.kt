/*
 * Finishes a members-can-invite toggle for a dialog of the given type. Comparing gen with
 * inviteGen[0] stops an older request that finishes late from overwriting the state of a newer
 * one.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatRepository
import im.qilin.app.data.ChatroomDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyMembersCanInvite(
    gen: Int,
    inviteGen: IntArray,
    chat: ChatRepository,
    type: String,
    dialogId: String,
    enable: Boolean,
    inviteOn: MutableState<Boolean>,
    invitePending: MutableState<Boolean>,
    scope: CoroutineScope,
    postFeedback: (String) -> Unit,
    chatroomMeta: MutableState<ChatroomDto?>,
    displayTitle: MutableState<String>,
    originalRoomName: MutableState<String>,
    groupMeta: MutableState<ChatRepository.GroupMeta?>,
    channelMeta: MutableState<ChatRepository.ChannelMeta?>,
    context: Context,
) {
    // setMembersCanInvite takes the dialog type, so this one call serves every room type passed
    // in. It runs on Dispatchers.IO so the repository call stays off the main thread.
    val res = withContext(Dispatchers.IO) {
        chat.setMembersCanInvite(type, dialogId, enable)
    }
    // 忽略已过期请求的结果
    if (gen != inviteGen[0]) return
    // Both branches clear invitePending. On success, type is passed to reloadRoom as the dialog
    // type, together with the same state holders the caller shares.
    res.fold(
        onSuccess = { merged ->
            // 以服务器合并后的值覆盖本地乐观值
            inviteOn.value = merged
            invitePending.value = false
            reloadRoom(scope, postFeedback, type, chat, dialogId, chatroomMeta, displayTitle, originalRoomName, groupMeta, channelMeta)
        },
        onFailure = { e ->
            // 失败回退
            inviteOn.value = !enable
            invitePending.value = false
            showToast(context, e.message ?: "设置失败")
        },
    )
}
