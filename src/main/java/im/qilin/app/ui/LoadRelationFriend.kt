/*
 * Synchronously asks the chat layer whether the given peer is a friend.
 */
package im.qilin.app.ui

internal class LoadRelationFriend(
    private val viewModel: ChatViewModel,
    private val peerNow: String,
) {
    operator fun invoke(): Boolean {
        return viewModel.chat.isFriendJid(peerNow)
    }
}
