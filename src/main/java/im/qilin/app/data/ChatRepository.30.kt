package im.qilin.app.data

/**
 * SideMedia requires only id and kind; every other field defaults to an empty string or zero, so
 * absent values read as blank, never null.
 */
class ChatRepository(
    private val client: ApiClient,
    private val session: SessionStore,
    private val cache: MessageCache,
    private val filesDir: java.io.File,
) {
    /** 一条旁路媒体。 */
    data class SideMedia(
        val id: String,
        val kind: String,
        /** 附件显示名 + 文件类型 + 大小 + 时长（毫秒） */
        val name: String = "",
        val mime: String = "",
        val size: Long = 0L,
        val durationMs: Long = 0L,
        /** 封面缩略图附件 id */
        val thumbObjectId: String = "",
        val title: String = "",
        val artist: String = "",
        val stamp: String = "",
        val linkUrl: String = "",
        val linkKind: String = "",
        val originId: String = "",
    )

    /** 一页旁路媒体：items + 是否还有更多。 */
    data class SideMediaPage(
        val items: List<SideMedia> = emptyList(),
        val hasMore: Boolean = false,
    )
}
