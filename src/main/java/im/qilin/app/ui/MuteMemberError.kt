/*
 * Sends a mute request for one member through the repository and returns that call's result string
 * or null.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

internal suspend fun muteMemberError(
    kind: String,
    chat: ChatRepository,
    peer: String,
    member: ChatRepository.RoomMember,
    option: MemberMuteOption,
    name: String
): String? {
    // Chatroom mutes pass only minutes; other kinds also pass name, forever flag and label.
    return if (kind == "chatroom") {
        chat.moderateChatroom(peer, "mute", member.userId, option.minutes)
    } else {
        chat.muteGroupMember(
            peer,
            member.userId,
            name,
            option.minutes,
            option.forever,
            option.label
        )
    }
}
