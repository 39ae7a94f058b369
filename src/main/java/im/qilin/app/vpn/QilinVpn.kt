/*
 * Single entry object the app calls for the VPN. It opens the settings store, turns share URLs
 * into ServerConfig, and hands start, stop, status and latency calls to V2RayServiceManager and
 * ProxyCore.
 */
package im.qilin.app.vpn

import android.content.Context
import im.qilin.vpn.handler.MmkvManager
import im.qilin.vpn.handler.V2RayServiceManager
import im.qilin.vpn.util.ShareUrlParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import proxycore.ProxyCore

/**
 * The app's bridge to the VPN module: node selection, stop and latency test.
 */
object QilinVpn {
    /**
     * Passed to ProxyCore.measureDelay as its timeout in milliseconds.
     */
    private const val DELAY_TIMEOUT_MS = 5_000

    /** Opens the VPN settings store; idempotent, called from MainActivity.onCreate. */
    fun ensure(context: Context) {
        MmkvManager.init(context.applicationContext)
    }

    /** Stops the tunnel and the core. */
    suspend fun stop(context: Context) {
        V2RayServiceManager.stopVService(context)
    }

    /**
     * Parses the node's share URL, stores it as current and starts the VPN service.
     * Returns whether the service was started.
     */
    suspend fun select(context: Context, url: String): Boolean {
        ensure(context)
        // A URL that does not parse returns false without storing anything or starting the
        // service.
        val server = ShareUrlParser.parse(url) ?: return false
        return V2RayServiceManager.startVService(context, server)
    }

    /** Whether the proxy core is running. */
    fun isRunning(): Boolean = V2RayServiceManager.isRunning()

    /** Latency to the node in milliseconds; -1 when it cannot be measured. */
    suspend fun delayMillis(context: Context, url: String): Long = withContext(Dispatchers.IO) {
        // Parsing and measuring run on the IO dispatcher; an unparseable URL gives -1 at once.
        val server = ShareUrlParser.parse(url) ?: return@withContext -1L
        ProxyCore.measureDelay(server.host, server.port, DELAY_TIMEOUT_MS)
    }
}
