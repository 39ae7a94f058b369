/*
 * Finishes a mute-all toggle for a group. The request runs on the IO dispatcher, and the result is
 * dropped when muteGen[0] no longer equals gen. A current success updates the mute switch and
 * groupMeta, then reloads the room. A current failure rolls the switch back and shows a toast.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatRepository
import im.qilin.app.data.ChatroomDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyGroupMute(
    gen: Int,
    muteGen: IntArray,
    chat: ChatRepository,
    groupId: String,
    enable: Boolean,
    muteOn: MutableState<Boolean>,
    mutePending: MutableState<Boolean>,
    groupMeta: MutableState<ChatRepository.GroupMeta?>,
    scope: CoroutineScope,
    postFeedback: (String) -> Unit,
    dialogType: String,
    chatroomMeta: MutableState<ChatroomDto?>,
    displayTitle: MutableState<String>,
    originalRoomName: MutableState<String>,
    channelMeta: MutableState<ChatRepository.ChannelMeta?>,
    context: Context,
) {
    val res = withContext(Dispatchers.IO) { setGroupMuteAllResult(chat, groupId, enable) }
    // 忽略已过期请求的结果
    if (gen != muteGen[0]) return
    // A blank muteUntil counts as "forever" when enabling and as blank when disabling, but only to
    // set muteOn through groupMuteActive. groupMeta keeps the raw value. For example, with enable
    // true and a blank reply, the switch shows on while groupMeta.muteUntil stays blank.
    res.fold(
        onSuccess = { muteUntil ->
            val v = muteUntil.ifBlank { if (enable) "forever" else "" }
            muteOn.value = groupMuteActive(v)
            mutePending.value = false
            val acc = groupMeta.value
            val mu = muteUntil
            groupMeta.value = acc?.copy(muteUntil = mu)
            reloadRoom(scope, postFeedback, dialogType, chat, groupId, chatroomMeta, displayTitle, originalRoomName, groupMeta, channelMeta)
        },
        onFailure = { e ->
            muteOn.value = !enable
            mutePending.value = false
            showToast(context, e.message ?: "设置失败")
        },
    )
}
