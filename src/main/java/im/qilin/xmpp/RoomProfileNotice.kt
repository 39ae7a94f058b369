package im.qilin.xmpp

/** Event: a chat room's profile changed. */
data class RoomProfileNotice(val kind: String, val id: String, val dialogId: String, val avatar: String)
