package im.qilin.app.data

/** 高级版文件条目。 */
data class PaidFile(
    val id: String,
    val kind: String,
    val size: Long,
    val mime: String = "",
    val name: String = "",
    val createdAt: String = "",
    val thumbObjectId: String = "",
    val durationMs: Long = 0,
)
