/*
 * Uploads JPEG bytes as a room avatar; on success it persists the returned URI, copies it into the
 * avatar and room-meta Compose states, notifies the caller and shows a toast. Both repository
 * calls run on Dispatchers.IO, and avatarBusy is reset to false on both paths.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadAndApplyRoomAvatar(
    chat: ChatRepository,
    dialogId: String,
    jpeg: ByteArray,
    kind: String,
    context: Context,
    avatarBusy: MutableState<Boolean>,
    avatar: MutableState<String>,
    groupMeta: MutableState<ChatRepository.GroupMeta?>,
    channelMeta: MutableState<ChatRepository.ChannelMeta?>,
    onRoomAvatar: (String) -> Unit,
) {
    val uploaded = withContext(Dispatchers.IO) { uploadRoomAvatarResult(chat, kind, dialogId, jpeg) }
    // On failure, show the exception's message or a fixed fallback text, and leave all avatar
    // state unchanged.
    if (uploaded.isFailure) {
        avatarBusy.value = false
        showToast(context, uploaded.exceptionOrNull()?.message ?: "头像没有上传成功")
        return
    }
    val uri = uploaded.getOrThrow()
    withContext(Dispatchers.IO) {
        persistRoomAvatar(chat, dialogId, uri)
    }
    avatar.value = uri
    // Only a non-null meta gets the new avatar; a null value stays null.
    groupMeta.value = groupMeta.value?.copy(avatar = uri)
    channelMeta.value = channelMeta.value?.copy(avatar = uri)
    onRoomAvatar(uri)
    avatarBusy.value = false
    showToast(context, "头像已更新")
}

private suspend fun persistRoomAvatar(
    chat: ChatRepository,
    dialogId: String,
    uri: String,
) {
    chat.rememberRoomAvatar(dialogId, uri)
}
