package im.qilin.app.data

/**
 * Usage of the paid storage pool. The defaults (not active, no quota, nothing used) stand for an
 * account without a paid pool.
 */
data class StoragePool(
    val paidActive: Boolean = false,
    val quota: Long = 0L,
    val used: Long = 0L,
)
