/*
 * STAND-IN, not the real thing. tun2socks is a native packet pump (TUN device -> SOCKS) that
 * cannot be had as a library here. This stand-in does nothing native: run() does not touch the
 * TUN descriptor and only blocks until stop() is called, so the project's Tun2SocksService can
 * start, watch and stop it as it would the real one. No packets are forwarded.
 */
package tun2socks

/** Stand-in for the native tun2socks entry points. */
object Tun2Socks {
    private val lock = Object()

    @Volatile
    private var stopped = false

    /**
     * Would pump packets between tunFd and the SOCKS server at socksAddress ("host:port").
     * Blocks until stop(); returns the exit code (0 after a stop).
     */
    fun run(tunFd: Int, mtu: Int, socksAddress: String): Int {
        synchronized(lock) {
            stopped = false
            while (!stopped) {
                try {
                    lock.wait()
                } catch (e: InterruptedException) {
                    return 1
                }
            }
        }
        return 0
    }

    /** Makes a running run() return. */
    fun stop() {
        synchronized(lock) {
            stopped = true
            lock.notifyAll()
        }
    }
}
