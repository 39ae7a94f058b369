package im.qilin.app.data

import kotlin.collections.emptyList

/** 高级版文件分页。 */
data class PaidFilePage(
    val files: List<PaidFile> = emptyList(),
    val years: List<Int> = emptyList(),
    val hasMore: Boolean = false,
    val storage: StoragePool = StoragePool(),
)
