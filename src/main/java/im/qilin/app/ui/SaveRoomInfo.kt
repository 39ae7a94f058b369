/*
 * Saves edited room details by choosing a repository patch call from the room kind. On success it
 * updates the shown title, reloads the room state and returns to the main info page. done runs
 * before the error check, so it is called even when the patch fails, and a failure stops after the
 * error toast.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatRepository
import im.qilin.app.data.ChatroomDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveRoomInfo(
    scope: CoroutineScope,
    kind: String,
    dialogId: String,
    chat: ChatRepository,
    nextTitle: String,
    nextHandle: String,
    nextTopic: String,
    nextAbout: String,
    displayTitle: MutableState<String>,
    avatar: MutableState<String>,
    groupMeta: MutableState<ChatRepository.GroupMeta?>,
    channelMeta: MutableState<ChatRepository.ChannelMeta?>,
    chatroomMeta: MutableState<ChatroomDto?>,
    page: MutableState<InfoPage>,
    onRoomAvatar: (String) -> Unit,
    context: Context,
    done: () -> Unit,
) {
    val err = withContext(Dispatchers.IO) {
        // Only "chatroom" sends nextTopic. "channel" and every other kind, which is treated as a
        // group, leave it out.
        when (kind) {
            "chatroom" -> chat.patchChatroom(dialogId, nextTitle, nextHandle, nextTopic, nextAbout)
            "channel" -> chat.patchChannel(dialogId, nextTitle, nextHandle, nextAbout)
            else -> chat.patchGroup(dialogId, nextTitle, nextHandle, nextAbout)
        }
    }
    done()
    if (err != null) {
        showToast(context, err)
        return
    }
    // Set from the submitted value rather than from reloaded data.
    displayTitle.value = nextTitle
    showToast(
        context,
        "已保存"
    )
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
        channelMeta
    )
    page.value = InfoPage.Main
}
