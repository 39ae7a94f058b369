/*
 * With all defaults, BannerConfig() is a hidden banner with empty strings.
 */
package im.qilin.vpn.util

data class BannerConfig(
    val display: Boolean = false,
    val imageUrl: String = "",
    val interactionType: String = "",
    val target: String = ""
)
