/*
 * Reloads the room behind the info page on the IO dispatcher. Depending on the type returned, it
 * fills groupMeta, channelMeta or chatroomMeta. For a non-blank avatar, it also calls the matching
 * helper with chat and dialogId. It then updates the shared title and avatar states.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.ChatroomDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reloads the room details of the info page in [scope] and refreshes its title, avatar and the
 * meta of the room's [kind]. A fresh non-blank avatar is stored for the dialog and passed to
 * [onRoomAvatar]. A failed load leaves everything as it is.
 */
internal fun reloadRoom(
    scope: CoroutineScope,
    onRoomAvatar: (String) -> Unit,
    kind: String,
    chat: ChatRepository,
    dialogId: String,
    chatroomMeta: MutableState<ChatroomDto?>,
    displayTitle: MutableState<String>,
    avatar: MutableState<String>,
    groupMeta: MutableState<ChatRepository.GroupMeta?>,
    channelMeta: MutableState<ChatRepository.ChannelMeta?>,
) {
    scope.launch {
        // A null result ends the coroutine before any state is touched.
        val meta = withContext(Dispatchers.IO) { loadRoomMeta(kind, chat, dialogId) } ?: return@launch
        // Each branch stores the meta for its own kind and returns the title and avatar as a pair
        // for the shared update below.
        val (title, pic) = when (meta) {
            is ChatRepository.GroupMeta -> {
                groupMeta.value = meta
                if (meta.avatar.isNotBlank()) reloadRoomAvatar(chat, dialogId, meta)
                meta.title to meta.avatar
            }
            is ChatRepository.ChannelMeta -> {
                channelMeta.value = meta
                if (meta.avatar.isNotBlank()) saveRoomAvatar(chat, dialogId, meta)
                meta.title to meta.avatar
            }
            is ChatroomDto -> {
                // Only this branch wraps its avatar call in Dispatchers.IO.
                chatroomMeta.value = meta
                if (meta.avatar.isNotBlank()) withContext(Dispatchers.IO) { saveRoomAvatar(chat, dialogId, meta.avatar) }
                meta.title to meta.avatar
            }
            else -> return@launch
        }
        // Blank fields keep the current title or avatar instead of clearing it.
        if (title.isNotBlank()) displayTitle.value = title
        // onRoomAvatar runs only when the picture really changed. The same URL loaded twice calls
        // it once.
        if (pic.isNotBlank() && pic != avatar.value) {
            avatar.value = pic
            onRoomAvatar(pic)
        }
    }
}
