package im.qilin.vpn.dto

/**
 * Addresses given to the TUN interface: ipv4Client is used with prefix 30, ipv6Client with 126.
 */
data class VpnInterfaceAddressConfig(
    val ipv4Client: String = "10.10.14.1",
    val ipv6Client: String = "fc00::10:10:14:1",
)
