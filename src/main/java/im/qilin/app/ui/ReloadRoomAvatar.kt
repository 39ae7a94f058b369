/*
 * Runs rememberLoadedRoomAvatar on Dispatchers.IO, keeping the repository call off the calling
 * thread.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reloadRoomAvatar(chat: ChatRepository, dialogId: String, room: Any) {
    withContext(Dispatchers.IO) { rememberLoadedRoomAvatar(chat, dialogId, room) }
}
