/*
 * Accepts dotted IPv4 when there are exactly four decimal parts of one to three digits, each at
 * most 255. Otherwise it strips brackets and any '%' zone, and lets InetAddress parse what should
 * be a hex-and-colon literal.
 */
package im.qilin.vpn.util

/**
 * Small helpers for the VPN service.
 */
object Utils {
    /**
     * True only for a literal IPv4 or IPv6 address (never a host name), because
     * VpnService.Builder.addDnsServer rejects names. No lookup is made.
     */
    fun isPureIpAddress(value: String): Boolean {
        val text = value.trim()
        val parts = text.split('.')
        if (parts.size == 4 && parts.all { p -> p.isNotEmpty() && p.length <= 3 && p.all { it.isDigit() } && p.toInt() <= 255 }) {
            return true
        }
        val bare = text.removePrefix("[").removeSuffix("]").substringBefore('%')
        // At least two colons are needed: "::1" passes this check, while "a:b" is rejected.
        if (!bare.contains(':') || bare.count { it == ':' } < 2) return false
        if (!bare.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.' }) return false
        // Only hex digits, ':' and '.' are left, so getByName parses a literal and looks nothing up.
        return runCatching { java.net.InetAddress.getByName(bare) }.isSuccess
    }
}
