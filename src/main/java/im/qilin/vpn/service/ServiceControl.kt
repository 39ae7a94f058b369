/*
 * Callers reach the running Service through getService, start or stop it, and ask vpnProtect to
 * exempt a socket by its descriptor.
 */
package im.qilin.vpn.service

import android.app.Service

/**
 * What the running VPN service offers to V2RayServiceManager and the notification.
 */
interface ServiceControl {
    fun getService(): Service

    fun startService()

    fun stopService()

    /** Keeps the socket with this file descriptor out of the tunnel. */
    fun vpnProtect(socket: Int): Boolean
}
