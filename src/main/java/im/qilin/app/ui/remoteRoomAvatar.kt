/*
 * Asks chat.fetchRoomAvatar using the current state's kind and dialogId; may return null.
 */
package im.qilin.app.ui

internal suspend fun ChatViewModel.remoteRoomAvatar(): String? {
    return chat.fetchRoomAvatar(_state.value.kind, dialogId)
}
