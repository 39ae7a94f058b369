/*
 * Holds one order's identifiers, amounts, state and timestamps as an immutable value; payAmount
 * and payTime are nullable, so readers must handle their absence.
 */
package im.qilin.vpn.dto

data class Order(
    val orderId: String,
    val outTradeNo: String,
    val tradeNo: String,
    val userId: String,
    val productId: String,
    val productName: String,
    val amount: Double,
    val payAmount: Double?,
    val dataSize: Int,
    val state: Int,
    val stateText: String,
    val payUrl: String,
    val createTime: String,
    val payTime: String?
)
