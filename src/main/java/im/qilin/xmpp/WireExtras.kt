package im.qilin.xmpp

/** Extra metadata carried with a message. */
data class WireExtras(
    val replaceId: String = "",
    val reply: ReplyRef? = null,
    val forward: ForwardRef? = null,
    val file: Map<String, String>? = null,
    val notice: Map<String, String>? = null,
    val link: Map<String, String>? = null,
)
