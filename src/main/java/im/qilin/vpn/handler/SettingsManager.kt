/*
 * Reads VPN options from MmkvManager each time they are asked for. It parses the stored strings
 * and falls back to fixed defaults when a key is missing or not a number.
 */
package im.qilin.vpn.handler

import im.qilin.vpn.dto.VpnInterfaceAddressConfig

/**
 * VPN settings read from MmkvManager, with the defaults the service was written for.
 */
object SettingsManager {
    /** Local SOCKS inbound of the core; V2RayVpnService also names this port. */
    private const val DEFAULT_SOCKS_PORT = 10808
    private const val DEFAULT_MTU = 1500

    /**
     * Always the defaults of VpnInterfaceAddressConfig; nothing is read from the store.
     */
    fun getCurrentVpnInterfaceAddressConfig(): VpnInterfaceAddressConfig = VpnInterfaceAddressConfig()

    fun routingRulesetsBypassLan(): Boolean = MmkvManager.decodeSettingsBool("pref_bypass_lan")

    /**
     * A stored "abc" and a missing key both give 1500.
     */
    fun getVpnMtu(): Int = MmkvManager.decodeSettingsString("pref_vpn_mtu")?.toIntOrNull() ?: DEFAULT_MTU

    /** Comma-separated "pref_vpn_dns"; empty when unset, so the service falls back to its defaults. */
    fun getVpnDnsServers(): List<String> =
        MmkvManager.decodeSettingsString("pref_vpn_dns").orEmpty()
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Defaults to 10808, which puts the HTTP inbound on 10809.
     */
    fun getSocksPort(): Int =
        MmkvManager.decodeSettingsString("pref_socks_port")?.toIntOrNull() ?: DEFAULT_SOCKS_PORT

    /** The HTTP inbound sits on the port after the SOCKS one. */
    fun getHttpPort(): Int = getSocksPort() + 1
}
