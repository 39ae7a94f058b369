/*
 * A pair of calls that starts and stops the pump; Tun2SocksService implements it.
 */
package im.qilin.vpn.service

/**
 * Start/stop of the packet pump between the TUN interface and the local SOCKS inbound.
 */
interface Tun2SocksControl {
    fun startTun2Socks()

    fun stopTun2Socks()
}
