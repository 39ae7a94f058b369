/*
 * Immutable value for one channel post; trailing fields default to empty text or zero when
 * omitted.
 */
package im.qilin.xmpp

data class ChannelNotice(
    val channelId: String,
    val postId: String,
    val seq: Long,
    val body: String,
    val author: String,
    val at: String,
    val kind: String,
    val mediaJson: String = "",
    val authorId: String = "",
    val views: Int = 0,
    val commentCount: Int = 0,
)
