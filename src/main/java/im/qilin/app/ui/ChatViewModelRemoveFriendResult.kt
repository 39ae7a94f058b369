/*
 * Removes the given peer as a friend via the chat layer and returns its Result.
 */
package im.qilin.app.ui

import kotlinx.coroutines.coroutineScope

internal class RemoveFriendResult(private val model: ChatViewModel, private val peer: String) {
    suspend fun invoke(): Result<Unit> = coroutineScope {
        model.chat.removeFriend(peer)
    }
}
