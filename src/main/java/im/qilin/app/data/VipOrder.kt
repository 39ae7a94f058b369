/*
 * Immutable record of one VIP order with its plan, months, price and status.
 */
package im.qilin.app.data

data class VipOrder(
    val id: String,
    val planKey: String,
    val months: Int,
    val amountUsdCents: Int,
    val payCurrency: String,
    val payAmount: String,
    val status: String,
    val createdAt: String
)
