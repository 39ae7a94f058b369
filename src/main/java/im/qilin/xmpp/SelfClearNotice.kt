package im.qilin.xmpp

/** Event: the user cleared the chat with [peer] at [clearedAt]. */
data class SelfClearNotice(val peer: String, val clearedAt: String)
