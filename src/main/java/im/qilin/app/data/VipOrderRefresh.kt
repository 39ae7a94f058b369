/*
 * Immutable update of an order's payment state; only status is required, and the other fields
 * default to empty.
 */
package im.qilin.app.data

data class VipOrderRefresh(
    val status: String,
    val providerStatus: String = "",
    val payAmount: String = "",
    val payAddress: String = "",
    val payExtra: String = "",
    val expireAt: String = "",
    val actuallyPaid: String = ""
)
