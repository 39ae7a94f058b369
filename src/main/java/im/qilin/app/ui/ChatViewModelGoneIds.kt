/*
 * Removes each requested message id from the current dialog in the given scope.
 */
package im.qilin.app.ui

import kotlinx.coroutines.coroutineScope

internal class GoneIds(private val req: DeleteConfirm, private val model: ChatViewModel, private val state: ChatUiState, private val scope: String) {
    suspend fun invoke(): List<String> = coroutineScope {
        // Keeps only the ids whose removal returned true, in request order.
        req.ids.filter {
            model.chat.removeMessage(model.dialogId, state.kind, state.peer, it, scope)
        }
    }
}
