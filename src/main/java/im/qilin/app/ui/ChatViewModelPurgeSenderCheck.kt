/*
 * Purges the request's sender in the current dialog and returns the chat layer's boolean result.
 */
package im.qilin.app.ui

import kotlinx.coroutines.coroutineScope

internal class PurgeSenderCheck(private val model: ChatViewModel, private val req: DeleteConfirm) {
    suspend fun invoke(): Boolean = coroutineScope {
        model.chat.purgeSender(model.dialogId, req.senderKey)
    }
}
