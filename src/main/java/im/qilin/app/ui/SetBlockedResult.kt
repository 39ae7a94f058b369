/*
 * Blocks or unblocks this dialog's peer, labelled with the state's title.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

internal suspend fun ChatViewModel.setBlockedResult(
    st: im.qilin.app.ui.ChatUiState,
    block: Boolean,
): Result<ChatMessageDto?> {
    // A blank peer in the state falls back to the dialog id.
    val peer = if (st.peer.isNotBlank()) st.peer else dialogId
    return chat.setBlocked(dialogId, peer, st.title, block)
}
