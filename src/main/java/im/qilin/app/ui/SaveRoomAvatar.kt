package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

private suspend fun saveRoomAvatar(chat: ChatRepository, dialogId: String, url: String) {
    // Returns nothing, so no error reaches the caller and no toast is shown.
    chat.rememberRoomAvatar(dialogId, url)
}
