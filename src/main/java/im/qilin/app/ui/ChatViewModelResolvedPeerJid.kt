/*
 * Resolves the peer JID of the current dialog through the chat layer.
 */
package im.qilin.app.ui

import kotlinx.coroutines.coroutineScope

internal class ResolvedPeerJid(private val model: ChatViewModel) {
    suspend fun invoke(): String = coroutineScope {
        model.chat.resolvePeerJid(model.dialogId)
    }
}
