package im.qilin.vpn.dto

/**
 * A proxy node parsed from its share URL. url keeps the original link for the core.
 */
data class ServerConfig(
    val protocol: String,
    val remarks: String,
    val host: String,
    val port: Int,
    val url: String,
)
