/*
 * Keeps the global VPN state: the service control reference, the name of the running node and the
 * node to run. startVService records the node both in memory and in the store, and only asks
 * Android to start V2RayVpnService. The core itself starts in startCoreLoop, which can rebuild the
 * node from the store when memory was lost. stopVService goes through the service when one is
 * registered.
 */
package im.qilin.vpn.handler

import android.content.Context
import android.content.Intent
import android.os.Build
import im.qilin.vpn.dto.ServerConfig
import im.qilin.vpn.service.ServiceControl
import im.qilin.vpn.service.V2RayVpnService
import im.qilin.vpn.util.ShareUrlParser
import proxycore.ProxyCore
import java.lang.ref.SoftReference

/**
 * Owns the proxy core: starts it for the selected node with the SOCKS inbound on
 * SettingsManager.getSocksPort() and the HTTP inbound on getHttpPort(), reports its state and
 * stops it. startVService/stopVService are the entry points for the app.
 */
object V2RayServiceManager {
    /** Share URL of the selected node, kept so a sticky restart finds it again. */
    private const val KEY_SELECTED_SERVER = "selected_server_url"

    /**
     * Held softly, so get() can return null; every caller here treats null as no service.
     */
    @JvmField
    var serviceControl: SoftReference<ServiceControl>? = null

    /** Name of the node the core runs, "" when none. */
    @JvmField
    var runningServerName: String = ""

    @Volatile
    private var currentServer: ServerConfig? = null

    fun getServiceControl(): SoftReference<ServiceControl>? = serviceControl

    fun getRunningServerName(): String = runningServerName

    /** Stores the node as current and starts V2RayVpnService; false when it could not be started. */
    fun startVService(context: Context, server: ServerConfig): Boolean {
        MmkvManager.init(context)
        // Stored before the start request, so startCoreLoop can recover the node after the process
        // is recreated.
        MmkvManager.encodeSettings(KEY_SELECTED_SERVER, server.url)
        currentServer = server
        val intent = Intent(context.applicationContext, V2RayVpnService::class.java)
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.applicationContext.startForegroundService(intent)
            } else {
                context.applicationContext.startService(intent)
            }
            // true only means the start request was accepted; the core has not been started yet.
            true
        } catch (e: Exception) {
            // Any exception from the start request is reported as false.
            false
        }
    }

    /** Stops the running service (which stops the core), or just the core when no service runs. */
    fun stopVService(context: Context) {
        val control = serviceControl?.get()
        if (control != null) {
            control.stopService()
        } else {
            stopCoreLoop()
        }
    }

    /** Starts the core for the current node; false when there is none or a port is taken. */
    fun startCoreLoop(): Boolean {
        serviceControl?.get()?.getService()?.let { MmkvManager.init(it) }
        // Memory first, then the stored URL parsed again; with neither, the core is not started.
        val server = currentServer
            ?: MmkvManager.decodeSettingsString(KEY_SELECTED_SERVER)?.let { ShareUrlParser.parse(it) }
            ?: return false
        currentServer = server
        // A running core is stopped first, so the new start can bind the same ports.
        if (ProxyCore.isRunning) ProxyCore.stop()
        if (!ProxyCore.start(SettingsManager.getSocksPort(), SettingsManager.getHttpPort())) {
            return false
        }
        runningServerName = server.remarks.ifEmpty { server.host }
        return true
    }

    fun stopCoreLoop() {
        ProxyCore.stop()
        runningServerName = ""
    }

    fun isRunning(): Boolean = ProxyCore.isRunning
}
