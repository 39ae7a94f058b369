package im.qilin.app.data

/**
 * The first value is the code and the second is the display label. Any targetType other than
 * message, channel or group falls back to the last list.
 */
fun reportReasons(targetType: String): List<Pair<String, String>> = when (targetType) {
    "message" -> listOf(
        "bad" to "不当内容",
        "scam" to "诈骗",
        "harassment" to "骚扰",
        "abuse" to "人身攻击",
        "other" to "其他"
    )
    "channel" -> listOf(
        "misinfo" to "虚假信息",
        "scam_ads" to "诈骗广告",
        "porn" to "色情低俗",
        "copyright" to "侵权",
        "impersonate" to "假冒官方",
        "other" to "其他"
    )
    "group" -> listOf(
        "scam_ads" to "诈骗广告",
        "porn" to "色情低俗",
        "violence" to "暴力违法",
        "spam" to "骚扰灌水",
        "impersonate" to "假冒官方",
        "other" to "其他"
    )
    else -> listOf(
        "scam" to "诈骗",
        "harassment" to "骚扰",
        "account_theft" to "盗号/冒充",
        "porn" to "色情低俗",
        "abuse" to "人身攻击",
        "spam_ads" to "频发垃圾广告",
        "other" to "其他"
    )
}

/**
 * An unknown code, or a code from another type's list, resolves to the "other" label.
 */
fun reportReasonLabel(targetType: String, code: String): String =
    reportReasons(targetType).firstOrNull { it.first == code }?.second ?: "其他"
