/*
 * Immutable record of one VIP checkout: order and plan, price in integer cents, payment details,
 * status and a mock flag.
 */
package im.qilin.app.data

data class VipCheckout(
    val orderId: String,
    val planKey: String,
    val months: Int,
    val amountUsdCents: Int,
    val payCurrency: String,
    val payAmount: String,
    val payAddress: String,
    val payExtra: String = "",
    val invoiceUrl: String,
    val expireAt: String,
    val status: String = "pending",
    val providerStatus: String = "",
    val mock: Boolean
)
