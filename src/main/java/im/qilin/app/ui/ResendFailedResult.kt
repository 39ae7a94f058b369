package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

// Retries a message that failed to send, using the dialog's current kind and peer.
internal suspend fun resendFailedResult(
    model: ChatViewModel, state: ChatUiState, originId: String
): ChatRepository.SendResult =
    model.chat.resendFailed(model.dialogId, state.kind, state.peer, originId)
