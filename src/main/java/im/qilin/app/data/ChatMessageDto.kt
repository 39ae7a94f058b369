/*
 * Holds one chat message as flat fields, with empty, zero or null defaults for attributes a
 * message lacks, and derives display categories from them. The call, notice, media and receipt
 * flags are computed on every read from mediaKind, noticeKind and receipt.
 */
package im.qilin.app.data

data class ChatMessageDto(
    val id: String,
    val dialogId: String,
    val fromId: String,
    val fromName: String,
    val text: String,
    val createdAt: String,
    val mine: Boolean,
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
    val noticeKind: String = "",
    val linkKind: String = "",
    val linkUrl: String = "",
    val linkAbout: String = "",
    val linkAvatar: String = "",
    val linkSiteName: String = "",
    val linkChannelId: String = "",
    val linkGroupId: String = "",
    val linkInviteToken: String = "",
    val linkSubscriberCount: Int = 0,
    val linkMemberCount: Int = 0,
    val linkIsPublic: Boolean? = null,
    val receipt: String = "",
    val edited: Boolean = false,
    val deleted: Boolean = false,
    /** 本端发送失败。 */
    val sendFailed: Boolean = false,
    val replyToId: String = "",
    val replyToJid: String = "",
    val replyToName: String = "",
    val replyToBody: String = "",
    val forwardFromJid: String = "",
    val forwardFromName: String = "",
    val commentCount: Int = 0,
    val views: Int = 0,
) {
    /**
     * Checked before the notice test, so a call-result notice kind is never also counted as a
     * notice.
     */
    val isCall: Boolean get() = StanzaFields.CALL_RESULT_KINDS.contains(noticeKind)
    /**
     * Either mediaKind "notice" or any non-blank noticeKind makes a notice, unless it is a call.
     */
    val isNotice: Boolean get() = !isCall && (mediaKind == "notice" || noticeKind.isNotBlank())
    /**
     * "link" counts as media, while the default "text" does not.
     */
    val isMedia: Boolean get() = mediaKind in setOf("image", "video", "audio", "file", "voice", "link")
    /**
     * English receipt words match in any case, but the Chinese labels must match exactly.
     */
    val isDisplayed: Boolean get() = receipt.equals("displayed", ignoreCase = true) || receipt == "已读"
    /**
     * A displayed receipt also counts as delivered, and "received" counts the same as "delivered".
     */
    val isDelivered: Boolean get() = isDisplayed || receipt.equals("delivered", ignoreCase = true) ||
            receipt == "已送达" || receipt.equals("received", ignoreCase = true)
}
