package im.qilin.app.data

/**
 * Group pin delta for a dialog.
 */
data class GroupPinUpdate(
    val dialogId: String,
    val originId: String,
    val preview: String,
)
