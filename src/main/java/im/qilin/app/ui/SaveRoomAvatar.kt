package im.qilin.app.ui

import im.qilin.app.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveRoomAvatar(chat: ChatRepository, dialogId: String, url: String) {
    // Returns nothing, so no error reaches the caller and no toast is shown.
    chat.rememberRoomAvatar(dialogId, url)
}

/** Stores the avatar of the loaded room meta through the repository, on the IO dispatcher. */
suspend fun saveRoomAvatar(
    repository: ChatRepository,
    dialogId: String,
    loaded: Any?,
) {
    withContext(Dispatchers.IO) {
        // loaded must be a ChannelMeta; null or any other type throws ClassCastException here.
        val newAvatar = (loaded as ChatRepository.ChannelMeta).avatar
        repository.rememberRoomAvatar(dialogId, newAvatar)
    }
}
