/*
 * Replaces the text of one message in this dialog, found by its id, using the state's kind and
 * peer.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.ChatRepository

internal suspend fun ChatViewModel.submitEditResult(
    st: ChatUiState,
    target: ChatMessageDto,
    text: String,
): ChatRepository.EditResult = chat.editText(dialogId, st.kind, st.peer, target.id, text)
