/*
 * Sets this dialog's auto-delete period in hours, passing the state's kind and peer.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

internal suspend fun ChatViewModel.setAutoDeleteResult(
    st: ChatUiState,
    hours: Int,
): Result<ChatMessageDto?> =
    chat.setAutoDeleteHours(dialogId, st.kind, st.peer, hours)
