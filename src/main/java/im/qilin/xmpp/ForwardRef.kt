package im.qilin.xmpp

/** Origin of a forwarded message. */
data class ForwardRef(val jid: String = "", val name: String = "")
