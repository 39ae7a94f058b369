/*
 * Holds one stored chat message as a single immutable record: who sent it, in which dialog and
 * account, its text and time, plus optional media, link, grouping, reply, forward, status and
 * counter details.
 */
package im.qilin.app.data.local

/**
 * Only the first eight parameters are required, so a plain text message needs just those. Every
 * other field defaults to an empty string, zero or false, except mediaKind, which defaults to
 * text. Because this is a data class, a changed message such as an edited one is made with copy
 * rather than by mutation.
 */
data class MessageEntity(
    val accountJid: String,
    val dialogId: String,
    val originId: String,
    val fromId: String,
    val fromName: String,
    val text: String,
    val createdAt: String,
    val mine: Boolean,
    val receipt: String = "",
    val noticeKind: String = "",
    val mediaKind: String = "text",
    val fileId: String = "",
    val fileName: String = "",
    val mime: String = "",
    val thumbObjectId: String = "",
    val size: Long = 0,
    val durationMs: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val waveform: String = "",
    val caption: String = "",
    val title: String = "",
    val artist: String = "",
    val groupId: String = "",
    val groupIndex: Int = 0,
    val groupCount: Int = 0,
    val linkKind: String = "",
    val linkUrl: String = "",
    val linkMeta: String = "",
    val edited: Boolean = false,
    val deleted: Boolean = false,
    val sendFailed: Boolean = false,
    val replyToId: String = "",
    val replyToJid: String = "",
    val replyToName: String = "",
    val replyToBody: String = "",
    val forwardFromJid: String = "",
    val forwardFromName: String = "",
    val commentCount: Int = 0,
    val views: Int = 0
)
