/*
 * Immutable VIP membership snapshot whose defaults describe a free plan.
 */
package im.qilin.app.data

data class VipMe(
    val planKey: String = "free",
    val title: String = "",
    val status: String = "",
    val currentPeriodEnd: String = "",
    val vip: Boolean = false,
    val vpnTier: String = "public"
) {
    /**
     * True only for a non-blank, non-"free" planKey with status exactly "active".
     */
    val active: Boolean
        get() = planKey.isNotBlank() && planKey != "free" && status == "active"

    /**
     * Only "platinum" or "diamond" return planKey; every other plan gives an empty string.
     */
    val badge: String
        get() = if (planKey == "platinum" || planKey == "diamond") planKey else ""
}
