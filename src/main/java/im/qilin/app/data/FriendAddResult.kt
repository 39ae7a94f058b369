package im.qilin.app.data

sealed class FriendAddResult {
    data class Accepted(val peerJid: String, val name: String) : FriendAddResult()

    // Outbound friend request delivered — awaiting the peer's acceptance.
    data class Pending(val peerJid: String, val name: String) : FriendAddResult()

    /**
     * Failure carries no peer JID or name; already defaults to false.
     */
    data class Failure(val message: String, val already: Boolean = false) : FriendAddResult()
}
