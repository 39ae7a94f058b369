/*
 * Reconciles this dialog, passing kind and peer read from one state snapshot.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

internal suspend fun ChatViewModel.reconcileMessages(): ChatRepository.OpenResult {
    return chat.loadMessagesReconcile(
        dialogId,
        _state.value.kind,
        _state.value.peer,
    )
}
