/*
 * Joins the dialog as a group, with the state's peer as target, or the dialogId if that peer is
 * blank.
 */
package im.qilin.app.ui

internal suspend fun ensureJoinedPeer(
    model: ChatViewModel,
    state: ChatUiState,
) {
    val target = state.peer.ifBlank { model.dialogId }
    model.chat.ensureJoined(model.dialogId, type = "group", peer = target)
}
