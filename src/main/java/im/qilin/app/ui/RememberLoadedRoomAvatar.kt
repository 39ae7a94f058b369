/*
 * Stores a GroupMeta's avatar for a dialog; any other meta type makes the cast throw.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

internal suspend fun rememberLoadedRoomAvatar(chat: ChatRepository, dialogId: String, meta: Any) {
    chat.rememberRoomAvatar(dialogId, (meta as ChatRepository.GroupMeta).avatar)
}
