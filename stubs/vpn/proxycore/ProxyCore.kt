/*
 * STAND-IN, not the real thing. The app's proxy core is a native engine that cannot be had as a
 * library here. This plain Kotlin stand-in lets the project's VPN code run: it opens the local
 * inbounds the core would open (SOCKS5 on the SOCKS port, HTTP proxy on the HTTP port, both on
 * 127.0.0.1) and relays every connection straight to its destination. It speaks no proxy
 * protocol to the selected node; the node's address is only used for the delay test, which times
 * a TCP connect to it.
 */
package proxycore

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** Stand-in proxy core: local SOCKS5 and HTTP inbounds with direct outbound. */
object ProxyCore {
    private const val CONNECT_TIMEOUT_MS = 10_000

    private val servers = mutableListOf<ServerSocket>()

    @Volatile
    var isRunning: Boolean = false
        private set

    /** Opens both inbounds; false when a port cannot be bound. */
    @Synchronized
    fun start(socksPort: Int, httpPort: Int): Boolean {
        if (isRunning) return true
        return try {
            val loopback = InetAddress.getByName("127.0.0.1")
            val socks = ServerSocket(socksPort, 50, loopback)
            servers += socks
            val http = ServerSocket(httpPort, 50, loopback)
            servers += http
            isRunning = true
            acceptLoop(socks, ::serveSocks)
            acceptLoop(http, ::serveHttp)
            true
        } catch (e: Exception) {
            stop()
            false
        }
    }

    @Synchronized
    fun stop() {
        isRunning = false
        servers.forEach { runCatching { it.close() } }
        servers.clear()
    }

    /** Milliseconds for a TCP connect to host:port, or -1 when it fails. */
    fun measureDelay(host: String, port: Int, timeoutMillis: Int): Long {
        val started = System.nanoTime()
        return try {
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMillis) }
            maxOf(1L, (System.nanoTime() - started) / 1_000_000)
        } catch (e: Exception) {
            -1L
        }
    }

    private fun acceptLoop(server: ServerSocket, serve: (Socket) -> Unit) {
        thread(name = "proxycore-accept-${server.localPort}", isDaemon = true) {
            while (isRunning && !server.isClosed) {
                val client = try {
                    server.accept()
                } catch (e: Exception) {
                    break
                }
                thread(name = "proxycore-conn", isDaemon = true) {
                    try {
                        serve(client)
                    } catch (e: Exception) {
                        runCatching { client.close() }
                    }
                }
            }
        }
    }

    /** SOCKS5, no authentication, CONNECT only. */
    private fun serveSocks(client: Socket) {
        val input = client.getInputStream()
        val output = client.getOutputStream()
        if (input.read() != 5) return client.close()
        val methods = input.read()
        repeat(methods) { input.read() }
        output.write(byteArrayOf(5, 0))
        val version = input.read()
        val command = input.read()
        input.read()
        val host = when (input.read()) {
            1 -> InetAddress.getByAddress(readN(input, 4)).hostAddress
            3 -> String(readN(input, input.read()), Charsets.US_ASCII)
            4 -> InetAddress.getByAddress(readN(input, 16)).hostAddress
            else -> null
        }
        val port = (input.read() shl 8) or input.read()
        if (version != 5 || command != 1 || host == null) {
            output.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0))
            return client.close()
        }
        val remote = try {
            Socket().apply { connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) }
        } catch (e: Exception) {
            output.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0))
            return client.close()
        }
        output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        output.flush()
        relay(client, remote)
    }

    /** HTTP proxy: CONNECT tunnels, and plain requests with an absolute URI. */
    private fun serveHttp(client: Socket) {
        val input = client.getInputStream()
        val head = readHead(input) ?: return client.close()
        val lines = head.split("\r\n")
        val parts = lines.first().split(' ')
        if (parts.size < 3) return client.close()
        val (method, target, protocol) = parts
        if (method.equals("CONNECT", ignoreCase = true)) {
            val host = target.substringBeforeLast(':')
            val port = target.substringAfterLast(':').toIntOrNull() ?: 443
            val remote = Socket().apply { connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) }
            client.getOutputStream().apply {
                write("$protocol 200 Connection established\r\n\r\n".toByteArray())
                flush()
            }
            relay(client, remote)
            return
        }
        val uri = java.net.URI(target)
        val host = uri.host ?: return client.close()
        val port = if (uri.port > 0) uri.port else 80
        val path = (uri.rawPath ?: "/").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
        val remote = Socket().apply { connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) }
        val rewritten = (listOf("$method $path $protocol") + lines.drop(1)
            .filterNot { it.startsWith("Proxy-", ignoreCase = true) })
            .joinToString("\r\n") + "\r\n\r\n"
        remote.getOutputStream().apply {
            write(rewritten.toByteArray(Charsets.ISO_8859_1))
            flush()
        }
        relay(client, remote)
    }

    private fun readN(input: InputStream, count: Int): ByteArray {
        val buffer = ByteArray(count)
        var read = 0
        while (read < count) {
            val n = input.read(buffer, read, count - read)
            if (n < 0) throw java.io.EOFException()
            read += n
        }
        return buffer
    }

    /** Reads up to the blank line that ends the request head. */
    private fun readHead(input: InputStream): String? {
        val bytes = java.io.ByteArrayOutputStream()
        var tail = 0
        while (bytes.size() < 64 * 1024) {
            val b = input.read()
            if (b < 0) return null
            bytes.write(b)
            tail = (tail shl 8 or b) and 0xFFFFFFFF.toInt()
            if (tail == 0x0D0A0D0A) {
                return bytes.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r\n\r\n")
            }
        }
        return null
    }

    private fun relay(client: Socket, remote: Socket) {
        val up = client.getInputStream()
        val upSink = remote.getOutputStream()
        thread(name = "proxycore-up", isDaemon = true) { pump(up, upSink, remote) }
        pump(remote.getInputStream(), client.getOutputStream(), client)
        runCatching { remote.close() }
        runCatching { client.close() }
    }

    private fun pump(from: InputStream, to: OutputStream, sink: Socket) {
        try {
            from.copyTo(to)
            to.flush()
        } catch (e: Exception) {
            // The other side closed; closing the sink ends the opposite pump too.
        }
        runCatching { sink.shutdownOutput() }
    }
}
