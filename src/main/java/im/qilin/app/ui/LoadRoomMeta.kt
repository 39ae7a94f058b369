package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

/** Fetches the room details matching [kind]; returns null for an unknown kind. */
fun loadRoomMeta(kind: String, chat: ChatRepository, dialogId: String): Any? {
    // Kind matching is exact and case-sensitive, so "Group" returns null.
    return when (kind) {
        "group" -> chat.fetchGroupMeta(dialogId)
        "channel" -> chat.fetchChannelMeta(dialogId)
        "chatroom" -> chat.chatroomDetails(dialogId)
        else -> null
    }
}
