package im.qilin.app.data

/**
 * 用户目录搜索的一条结果。
 *
 * 字段说明：
 * - [jid]：对端 XMPP JID。
 * - [publicId]：展示用 ID，缺省为空串。
 * - [friend]、[pending]：联系人 / 待处理状态标记，缺省为 false。
 */
data class DirectoryHit(
    val id: String,
    val jid: String,
    val displayName: String,
    val email: String,
    val publicId: String = "",
    val friend: Boolean = false,
    val pending: Boolean = false,
    /** Plan key; empty when unavailable. */
    val planKey: String = "",
)
