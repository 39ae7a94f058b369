package im.qilin.xmpp

import android.os.Build
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.c2s.ModularXmppClientToServerConnection
import org.jivesoftware.smack.c2s.ModularXmppClientToServerConnectionConfiguration
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smack.websocket.XmppWebSocketTransportModuleDescriptor
import org.jivesoftware.smackx.carbons.CarbonManager
import org.jivesoftware.smackx.iqlast.LastActivityManager
import org.jivesoftware.smackx.ping.PingManager
import org.jxmpp.jid.impl.JidCreate

/**
 * Long-lived XMPP session: holds the connection (over WebSocket or TCP), keeps it alive with a
 * watchdog, routes inbound stanzas to the handlers and tracks peer presence and last-seen times.
 */
class XmppSession internal constructor(
    private val jid: String,
    private val password: String,
    private val host: String,
    port: Int,
    private val domain: String,
    private val websocketUrl: String,
    private val presence: PresenceBook? = null,
) {
    private val port: Int = port

    /**
     * Falls back to "qilin" when Build.MODEL is null.
     */
    private val resource: String = Build.MODEL ?: "qilin"
    private val _status = MutableStateFlow<XmppStatus>(XmppStatus.Offline)

    private val connectionRef = AtomicReference<XMPPConnection?>(null)

    /** Time of the last inbound stanza; 0 while disconnected. */
    private val lastInboundAt = AtomicLong(0L)

    private var watchdogJob: Job? = null

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Bare JIDs whose subscription state changed. */
    private val _friendSignals = MutableSharedFlow<String>(extraBufferCapacity = 64)

    /** Opens and logs in a connection over the XMPP WebSocket transport. */
    private fun openWebSocket(localpart: String): XMPPConnection {
        val cfg = ModularXmppClientToServerConnectionConfiguration.builder()
            .removeAllModules()
            .setXmppAddressAndPassword("$localpart@$domain", password)
            .setResource(resource)
        val wsModule = XmppWebSocketTransportModuleDescriptor.getBuilder(cfg)
            .explicitlySetWebSocketEndpointAndDiscovery(websocketUrl, false)
            .build()
        cfg.addModule(wsModule)
        val conn = ModularXmppClientToServerConnection(cfg.build())
        conn.connect()
        conn.login()
        return conn
    }

    /** Opens and logs in a plain TCP connection; TLS is turned off only for development hosts. */
    private fun openTcp(localpart: String): XMPPConnection {
        val cfg = XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword(localpart, password)
            .setXmppDomain(domain)
            .setHost(host)
            .setPort(port)
            .setResource(resource)
            .setSecurityMode(
                if (isDevPlainHost(host)) ConnectionConfiguration.SecurityMode.disabled
                else ConnectionConfiguration.SecurityMode.required,
            )
            .setSendPresence(true)
            .build()
        val conn = XMPPTCPConnection(cfg)
        conn.connect()
        conn.login()
        return conn
    }

    /** Tears the connection down on the session scope and reports offline at once. */
    fun disconnect() {
        // Teardown runs on the IO scope, but the status turns Offline right away, before the
        // connection is actually closed.
        scope.launch { disconnectInternal() }
        _status.value = XmppStatus.Offline
    }

    /** Stops the watchdog and closes the current connection, ignoring any error. */
    private fun disconnectInternal() {
        watchdogJob?.cancel()
        watchdogJob = null
        lastInboundAt.set(0L)
        runCatching {
            // getAndSet(null) detaches the connection before closing it, so the watchdog sees the
            // change and a second call finds nothing to close.
            when (val c = connectionRef.getAndSet(null)) {
                is AbstractXMPPConnection -> c.disconnect()
                is ModularXmppClientToServerConnection -> c.disconnect()
                else -> Unit
            }
        }
    }

    /** True if a stanza arrived within the last 12 s. */
    private fun inboundFresh(): Boolean {
        val last = lastInboundAt.get()
        // A zero timestamp means disconnected, so it is never fresh. For example, last=100_000 is
        // fresh at now=111_999 but not at 112_000.
        return last > 0L && System.currentTimeMillis() - last < 12_000L
    }

    private fun touchInbound() = lastInboundAt.set(System.currentTimeMillis())

    /** XEP-0199 ping to our own server on [conn]; false on failure. */
    private fun pingOk(conn: XMPPConnection): Boolean = runCatching {
        // Waits at most 4 s for the reply. Any exception counts as a failed ping.
        PingManager.getInstanceFor(conn).pingMyServer(false, 4_000L)
    }.getOrDefault(false)

    private suspend fun ensureConnection(): XMPPConnection? {
        // Only an authenticated connection is reused. Otherwise connect() is tried once, and null
        // is returned if it fails or still leaves no authenticated connection.
        connectionRef.get()?.let { if (it.isAuthenticated) return it }
        if (connect().isFailure) return null
        return connectionRef.get()?.takeIf { it.isAuthenticated }
    }

    /** Liveness loop on [conn]: every 20 s, if no stanza arrived lately, pings the server; if the
     *  ping fails and still nothing arrived, reconnects and ends the loop. */
    private fun startWatchdog(conn: XMPPConnection) {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            // The loop is bound to this connection object. Once connectionRef points elsewhere, or
            // is cleared by disconnectInternal, this watchdog ends and leaves any newer one alone.
            while (isActive && connectionRef.get() === conn) {
                delay(20_000L)
                if (connectionRef.get() !== conn) break
                if (inboundFresh()) continue
                // Freshness is checked again because a stanza may arrive while the ping waits.
                // Only when the ping fails and nothing arrived does it reconnect.
                if (!pingOk(conn) && !inboundFresh()) {
                    diag("watchdog ping failed, reconnect")
                    connect()
                    break
                }
                // A successful ping counts as inbound activity.
                touchInbound()
            }
        }
    }

    private fun installListeners(conn: XMPPConnection) {
        // If the JID cannot be parsed, the raw string is used to recognise our own stanzas.
        val self = runCatching { JidCreate.bareFrom(jid).toString() }.getOrDefault(jid)
        val selfNick = jid.substringBefore("@")

        // Any inbound stanza is proof of a live stream — the watchdog's activity signal.
        conn.addAsyncStanzaListener({ touchInbound() }) { true }

        val chatManager = ChatManager.getInstanceFor(conn)

        // Live inbound 1:1 messages.
        chatManager.addIncomingListener { from, message, _ ->
            handleMessage(message, from?.asBareJid()?.toString().orEmpty(), self, selfNick, carbon = false)
        }

        // Copies of messages sent or received by another client of ours.
        runCatching {
            CarbonManager.getInstanceFor(conn).addCarbonCopyReceivedListener { _, carbon, _ ->
                handleMessage(carbon, carbon.from?.asBareJid()?.toString().orEmpty(), self, selfNick, carbon = true)
            }
        }

        conn.addAsyncStanzaListener({ stanza ->
            if (stanza is Presence) handlePresence(conn, stanza, self)
        }) { it is Presence }

        conn.addAsyncStanzaListener({ stanza ->
            val m = stanza as? Message ?: return@addAsyncStanzaListener
            when (m.type) {
                // Error replies are handled whether or not they carry a body.
                Message.Type.error ->
                    handleMessage(m, m.from?.asBareJid()?.toString().orEmpty(), self, selfNick, carbon = false)
                Message.Type.headline -> handleHeadline(m)
                Message.Type.chat, Message.Type.normal -> {
                    val from = m.from?.asBareJid()?.toString().orEmpty()
                    // Messages with no sender are dropped before receipts or bodies are processed.
                    if (from.isBlank()) return@addAsyncStanzaListener
                    emitReceiptIfAny(m, from)
                    // Bodies from others are handled here too; our own are skipped.
                    if (!m.body.isNullOrBlank() && !from.equals(self, true)) {
                        handleMessage(m, from, self, selfNick, carbon = false)
                    }
                }
                else -> Unit
            }
        }) { it is Message }
    }

    private fun handlePresence(conn: XMPPConnection, p: Presence, selfBare: String) {
        val book = presence ?: return
        val jidFull = p.from?.toString().orEmpty()
        val bare = PresenceBook.bare(jidFull)
        // Our own presence and JIDs containing "@conference." are not tracked as peers.
        if (bare.isBlank() || bare.equals(selfBare, true) || bare.contains("@conference.")) return
        when (p.type) {
            Presence.Type.available -> book.markAvailable(jidFull)
            Presence.Type.unavailable -> {
                // Only when no instance of the peer is left do we ask for the last-seen time.
                if (!book.markUnavailable(jidFull)) {
                    // Dropping the throttle entry makes the query below run at once when the
                    // peer's last instance leaves, even if it was asked less than 15 s ago.
                    lastSeenAsked.remove(bare)
                    scope.launch { requestLastSeen(conn, bare) }
                }
            }
            Presence.Type.subscribe,
            Presence.Type.subscribed,
            Presence.Type.unsubscribe,
            Presence.Type.unsubscribed -> _friendSignals.tryEmit(bare)
            else -> Unit
        }
    }

    private fun schedulePresenceSweep(conn: XMPPConnection) {
        probeIdle(conn, null)
    }

    /** Asks for the last-seen time of [peers] (all roster peers if null) that are not online. */
    fun probeIdle(peers: Collection<String>? = null) {
        val conn = connectionRef.get() ?: return
        probeIdle(conn, peers)
    }

    private fun probeIdle(conn: XMPPConnection, peers: Collection<String>?) {
        val book = presence ?: return
        scope.launch {
            val targets = peers
                ?: runCatching { Roster.getInstanceFor(conn).entries.map { it.jid.toString() } }
                    .getOrDefault(emptyList())
            for (peer in targets) {
                val bare = PresenceBook.bare(peer)
                // Peers shown online have no last-seen time to fetch.
                if (book.get(bare)?.online == true) continue
                requestLastSeen(conn, bare)
            }
        }
    }

    /** XEP-0012 last-activity query for an offline [peer]; the result is stored as its last-seen
     *  time, a failure marks the peer offline. */
    internal fun requestLastSeen(conn: XMPPConnection, peer: String) {
        val book = presence ?: return
        if (peer.isBlank() || peer.contains("@conference.")) return
        if (book.get(peer)?.online == true) return
        // Ask each peer at most once per 15 s.
        val now = System.currentTimeMillis()
        // Throttle example: asked at 100_000, a call at 110_000 is skipped (100_000 > 95_000), and
        // a call at 116_000 goes through.
        if ((lastSeenAsked[peer] ?: 0L) > now - 15_000) return
        lastSeenAsked[peer] = now
        runCatching {
            val last = LastActivityManager.getInstanceFor(conn)
                .getLastActivity(JidCreate.from(peer))
            book.noteLastSeen(
                peer,
                Instant.ofEpochMilli(now - last.idleTime * 1000).toString(),
            )
        }.onFailure { book.noteOffline(peer) }
    }

    /**
     * Written from listener threads and IO coroutines, hence a concurrent map. Key is the bare
     * JID, value is the time of the last query in epoch ms.
     */
    private val lastSeenAsked = ConcurrentHashMap<String, Long>()
}
