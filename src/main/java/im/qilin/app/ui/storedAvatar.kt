/*
 * Returns chat.dialogAvatar for dialogId as a non-null String, unlike remoteRoomAvatar.
 */
package im.qilin.app.ui

internal suspend fun ChatViewModel.storedAvatar(): String {
    return chat.dialogAvatar(dialogId)
}
