/*
 * Clears the current dialog's history via the chat layer, using the UI state's kind and peer and
 * the forBoth flag.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import kotlinx.coroutines.coroutineScope

internal class ClearHistoryResult(private val model: ChatViewModel, private val state: ChatUiState, private val forBoth: Boolean) {
    suspend fun invoke(): Result<List<ChatMessageDto>> = coroutineScope {
        model.chat.clearHistoryNow(model.dialogId, state.kind, state.peer, forBoth)
    }
}
