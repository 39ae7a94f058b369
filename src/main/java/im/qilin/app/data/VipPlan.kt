/*
 * One VIP plan: monthly price in US cents, allowed month counts, quotas and feature limits.
 */
package im.qilin.app.data

data class VipPlan(
    val planKey: String,
    val title: String,
    val priceUsdCentsPerMonth: Int,
    val allowedMonths: List<Int>,
    val quotaBytes: Long,
    val strangerDaily: Int,
    val canCreateGameGroup: Boolean,
    val vpnTier: String,
)
