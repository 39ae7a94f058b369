/*
 * Grants or revokes admin rights for a member as a suspend action, depending on next, and returns
 * whatever String? the repository call yields.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

import kotlinx.coroutines.CoroutineScope

internal class MemberAdminAction(
    private val kind: String,
    private val chat: ChatRepository,
    private val peer: String,
    private val member: ChatRepository.RoomMember,
    private val next: Boolean,
) : suspend (CoroutineScope) -> String? {
    /**
     * For the "chatroom" kind the change goes through moderateChatroom with the "admin" action;
     * for any other kind it goes through setRoomAdmin, which receives that kind.
     */
    override suspend fun invoke(scope: CoroutineScope) = if (kind == "chatroom") {
        chat.moderateChatroom(peer, "admin", member.userId, admin = next)
    } else {
        chat.setRoomAdmin(kind, peer, member.userId, next)
    }
}
