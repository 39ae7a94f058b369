/*
 * Applies a remote avatar value to the current dialog's room through the model's chat.
 */
package im.qilin.app.ui

internal suspend fun refreshRoomAvatar(
    model: ChatViewModel,
    remote: String,
) {
    model.chat.applyRoomAvatar(model.dialogId, remote)
}
