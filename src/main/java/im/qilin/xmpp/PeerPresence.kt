package im.qilin.xmpp

/**
 * 某联系人（bare jid）的在线态：[online] 是否有在线 resource；[lastSeen] 最后在线时刻（ISO-8601），空=未知。
 */
data class PeerPresence(val online: Boolean, val lastSeen: String = "")
