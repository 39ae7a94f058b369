package im.qilin.xmpp

/** Индикатор набора от пира. */
data class IncomingChatState(val fromBare: String, val composing: Boolean)
