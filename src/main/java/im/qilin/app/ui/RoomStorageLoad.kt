/*
 * Binds a dialog id and kind so the room storage fetch can later run as an argument-free suspend
 * call, returning the nullable result.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

internal class RoomStorageLoad(
    private val chat: ChatRepository,
    private val dialogId: String,
    private val kind: String,
) {
    suspend operator fun invoke(): ChatRepository.RoomStorage? =
        chat.fetchRoomStorage(dialogId, kind)
}
