/*
 * Starts tun2socks on a daemon thread that reads the VPN descriptor with the configured MTU and
 * SOCKS port. stopTun2Socks sets a flag before stopping the pump, so an exit it caused never leads
 * to restart.
 */
package im.qilin.vpn.service

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import im.qilin.vpn.handler.SettingsManager
import tun2socks.Tun2Socks
import kotlin.concurrent.thread

/**
 * Runs tun2socks on the VPN interface, pumping TUN packets into the core's SOCKS inbound on
 * 127.0.0.1. When the pump exits while isRunning() still holds, restart is called so the service
 * brings up a fresh one.
 */
class Tun2SocksService(
    private val context: Context,
    private val vpnInterface: ParcelFileDescriptor,
    private val isRunning: () -> Boolean,
    private val restart: () -> Unit,
) : Tun2SocksControl {
    /**
     * Volatile because stopTun2Socks writes it on the caller's thread and the pump thread reads it
     * after tun2socks exits.
     */
    @Volatile
    private var stopped = false

    override fun startTun2Socks() {
        val socksAddress = "127.0.0.1:${SettingsManager.getSocksPort()}"
        val mtu = SettingsManager.getVpnMtu()
        thread(name = "tun2socks", isDaemon = true) {
            // Blocks this thread until tun2socks exits; code is the value it exits with.
            val code = Tun2Socks.run(vpnInterface.fd, mtu, socksAddress)
            Log.i("VpnApplication", "Tun2SocksService: tun2socks exited with $code")
            // Only an exit that was not asked for, while the service still reports running, calls
            // restart.
            if (!stopped && isRunning()) {
                restart()
            }
        }
    }

    override fun stopTun2Socks() {
        stopped = true
        Tun2Socks.stop()
    }
}
