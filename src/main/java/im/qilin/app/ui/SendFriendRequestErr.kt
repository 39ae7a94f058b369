/*
 * Sends a friend request with a note to the given peer JID.
 */
package im.qilin.app.ui

internal suspend fun ChatViewModel.sendFriendRequestErr(peer: String, note: String): String? =
    chat.requestFriendByJid(peer, note)
