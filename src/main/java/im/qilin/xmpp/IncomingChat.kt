/*
 * Holds one incoming chat message: ids, sender, body, stamp and flags, plus optional edit and
 * retraction ids, reply and forward refs, and notice, file and link maps.
 */
package im.qilin.xmpp

/**
 * Seven fields are required; every later one has a default, so callers name only what applies.
 */
data class IncomingChat(
    val originId: String,
    val dialogId: String,
    val fromBare: String,
    val fromName: String,
    val body: String,
    val stamp: String,
    val mine: Boolean,
    /** Это carbons-копия. */
    val carbon: Boolean = false,
    val noticeKind: String = "",
    val replaceId: String = "",
    val retractId: String = "",
    val reply: ReplyRef? = null,
    val forward: ForwardRef? = null,
    val notice: Map<String, String>? = null,
    val file: Map<String, String>? = null,
    val link: Map<String, String>? = null,
    val archived: Boolean = false,
)
