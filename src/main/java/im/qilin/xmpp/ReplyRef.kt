package im.qilin.xmpp

/** Context of the message being replied to. */
data class ReplyRef(val id: String, val jid: String = "", val name: String = "", val body: String = "")
