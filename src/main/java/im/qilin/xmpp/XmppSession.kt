/*
 * Manages one XMPP account over Smack. connect opens a WebSocket or TCP connection, logs in,
 * installs listeners, announces presence and starts a watchdog that forces a reconnect when the
 * stream goes quiet and a ping fails. Inbound stanzas are routed by type into handleMessage,
 * handlePresence, handleHeadline and emitReceiptIfAny, which turn them into value objects
 * published on hot SharedFlows with no replay, so a collector sees only events emitted after it
 * subscribes. connectBody sets the current connection in connectionRef while holding connectMutex;
 * send methods fail with "offline" when it is null, and sendChat and sendGroupChat first try a
 * reconnect. Archive (MAM) reads rebuild the same IncomingChat shape as live delivery, and the
 * room methods join, post to and leave multi-user chats.
 */
package im.qilin.xmpp

import im.qilin.app.BuildConfig
import android.os.Build
import android.util.Log
import im.qilin.app.data.ChatroomWire
import im.qilin.app.data.XmppAddresses
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatterBuilder
import java.util.Collections
import java.util.Date
import java.util.UUID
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
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.c2s.ModularXmppClientToServerConnection
import org.jivesoftware.smack.c2s.ModularXmppClientToServerConnectionConfiguration
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.MessageBuilder
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.PresenceBuilder
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smack.websocket.XmppWebSocketTransportModuleDescriptor
import org.jivesoftware.smackx.carbons.CarbonManager
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jivesoftware.smackx.iqlast.LastActivityManager
import org.jivesoftware.smackx.mam.MamManager
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.muc.UserStatusListener
import org.jivesoftware.smackx.ping.PingManager
import org.json.JSONObject
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

/**
 * Wraps a Smack connection: login, presence and the inbound event flows.
 */
class XmppSession(
    val jid: String,
    private val password: String,
    private val host: String = BuildConfig.XMPP_HOST,
    private val port: Int = 5222,
    private val domain: String = BuildConfig.XMPP_DOMAIN,
    /** XMPP-over-WebSocket endpoint; blank means plain TCP to [host]:[port]. */
    private val websocketUrl: String = "",
    private val resource: String = "android",
    /** Optional presence book, marked available once connected. */
    private val presence: PresenceBook? = null,
) {
    /**
     * Records this instance as the companion's latest session as soon as it is constructed, so
     * current() returns the newest session even before it connects.
     */
    init {
        latest = this
    }

    /**
     * The one room whose destroy listener is live. joinMuc removes the previous pair before
     * storing a new one, and leaveChatroom removes and clears it, so this field tracks at most one
     * room listener at a time.
     */
    private var chatroomListener: Pair<MultiUserChat, UserStatusListener>? = null
    /**
     * The running liveness loop. It is cancelled at the start of each connect, in
     * disconnectInternal and by startWatchdog itself, so a loop does not outlive its connection.
     */
    private var watchdogJob: Job? = null

    /**
     * handleMessage appends every delivered message here before publishing it. Nothing in this
     * class removes entries, so the list grows for the life of the session.
     */
    val inbox: MutableList<ChatMessage> = mutableListOf()
    // Session-lifetime scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Single connect at a time, guarded by connectMutex.
    internal val connectionRef = AtomicReference<XMPPConnection?>(null)
    /**
     * Serialises connect(), so a watchdog reconnect and an ensureConnection call cannot build two
     * connections at once. Kotlin's Mutex is not reentrant, so nothing that runs under it may call
     * connect() again.
     */
    private val connectMutex = Mutex()

    // Time of the last inbound traffic, used by the watchdog.
    internal val lastInboundAt = AtomicLong(0L)
    /**
     * Moves from Idle to Connecting, then to Online, or to Error on blank credentials or a failed
     * open. disconnect() sets Offline directly. It is internal so that other classes in the module
     * can also write it.
     */
    internal val _status = MutableStateFlow<XmppStatus>(XmppStatus.Idle)
    val status: StateFlow<XmppStatus> = _status.asStateFlow()

    // Incoming messages broadcast to the UI.
    private val _incoming = MutableSharedFlow<IncomingChat>(replay = 0, extraBufferCapacity = 64)
    /**
     * Emits run in coroutines launched on the session scope. When the 64-slot buffer fills, those
     * coroutines suspend instead of dropping messages. With no collector at all, an emitted
     * message is simply lost.
     */
    val incoming: SharedFlow<IncomingChat> = _incoming.asSharedFlow()

    /**
     * Delivery and read acknowledgements, keyed by the acknowledged message id, with kind
     * "received" or "displayed".
     */
    private val _receipts = MutableSharedFlow<IncomingReceipt>(replay = 0, extraBufferCapacity = 64)
    val receipts: SharedFlow<IncomingReceipt> = _receipts.asSharedFlow()

    /**
     * Fed only by "qilin-channel:" headline messages whose channelId is not blank.
     */
    private val _channelNotices = MutableSharedFlow<ChannelNotice>(replay = 0, extraBufferCapacity = 64)
    val channelNotices: SharedFlow<ChannelNotice> = _channelNotices.asSharedFlow()

    // Live membership changes in channels.
    private val _memberships = MutableSharedFlow<MembershipNotice>(replay = 0, extraBufferCapacity = 16)
    /**
     * Fed only by "qilin-membership:" headlines that carry an id.
     */
    val memberships: SharedFlow<MembershipNotice> = _memberships.asSharedFlow()

    private val _roomProfiles = MutableSharedFlow<RoomProfileNotice>(replay = 0, extraBufferCapacity = 16)
    /**
     * Fed by "qilin-room:" headlines that carry an id or a dialogId.
     */
    val roomProfiles: SharedFlow<RoomProfileNotice> = _roomProfiles.asSharedFlow()

    private val _selfClears = MutableSharedFlow<SelfClearNotice>(replay = 0, extraBufferCapacity = 8)
    /**
     * History-clear marks from "qilin-history:" headlines, and only those whose scope is "me".
     */
    val selfClears: SharedFlow<SelfClearNotice> = _selfClears.asSharedFlow()

    // Emitted once the session is online.
    private val _bootstrap = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    /**
     * connectBody uses tryEmit with a one-slot buffer. With no collector the signal is dropped,
     * and if a previous signal still fills the slot the new one is lost.
     */
    val bootstrap: SharedFlow<Unit> = _bootstrap.asSharedFlow()

    private val _chatStates = MutableSharedFlow<IncomingChatState>(replay = 0, extraBufferCapacity = 32)
    /**
     * Typing updates from 1:1 peers: true for composing, false for any other chat state.
     */
    val chatStates: SharedFlow<IncomingChatState> = _chatStates.asSharedFlow()

    private val _friendSignals = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 8)
    /**
     * Carries only the bare JID of a peer that sent subscribe, subscribed, unsubscribe or
     * unsubscribed. The presence type itself is not passed on.
     */
    val friendSignals: SharedFlow<String> = _friendSignals.asSharedFlow()

    // Last-seen request times, kept in memory only.
    private val lastSeenAsked = ConcurrentHashMap<String, Long>()
    /**
     * Ids already delivered by handleMessage, used to drop duplicates such as the same stanza
     * reaching both the ChatManager listener and the generic message listener. Past 400 entries
     * the set is cleared, so a repeat older than that window gets through again.
     */
    private val liveIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
    /**
     * Room JIDs whose destroy event reached the listener added in joinMuc. joinMuc refuses to
     * enter these again for the rest of the session.
     */
    internal val destroyedChatrooms: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * May return null, or a connection that is not yet authenticated.
     */
    fun connection(): XMPPConnection? = connectionRef.get()

    fun mucJoin(room: String, nick: String): String = "$room/$nick"

    /**
     * Returns XML text, not a stanza. originId and scope are inserted without escaping, so the
     * caller must pass values that are already XML-safe.
     */
    fun retract(originId: String, scope: String): String {
        return "<message><apply-to id=\"$originId\"><retract xmlns=\"urn:xmpp:message-retract:1\"/></apply-to><scope>$scope</scope></message>"
    }

    /**
     * Builds notification text by appending a fixed suffix to title.
     */
    fun pushBody(title: String): String {
        return "$title 发来消息"
    }

    /**
     * A second caller waits on the mutex and then runs a full connect of its own, which tears down
     * the connection the first caller has just built.
     */
    suspend fun connect(): Result<Unit> = connectMutex.withLock { connectBody() }

    /**
     * Runs in order: check credentials, stop the old watchdog, close the old connection, open and
     * log in, register listeners, enable carbons, send available presence, then set Online and
     * start the watchdog. Any exception is logged, sets status Error, closes what was opened, and
     * comes back as the failure inside the returned Result.
     */
    private suspend fun connectBody(): Result<Unit> = withContext(Dispatchers.IO) {
        // Blank credentials fail at once without touching the network, leaving status Error.
        if (password.isBlank() || jid.isBlank()) {
            _status.value = XmppStatus.Error
            return@withContext Result.failure(IllegalStateException("missing jid/password"))
        }
        // Stops the old loop so it cannot fire another reconnect while this connect is running.
        watchdogJob?.cancel()
        _status.value = XmppStatus.Connecting
        // Inbound subscription requests are never auto-accepted.
        runCatching { Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual) }
        val useWebsocket = websocketUrl.isNotBlank() && !isDevPlainHost(host)
        diag("connect start jid=$jid host=$host port=$port domain=$domain ws=${websocketUrl.ifBlank { "-" }} mode=${if (useWebsocket) "websocket" else "tcp"}")
        runCatching {
            // Closes any previous connection and zeroes lastInboundAt before the new one opens, so
            // this session never holds two streams.
            disconnectInternal()
            val localpart = jid.substringBefore("@").ifBlank { jid }
            val conn = if (useWebsocket) openWebSocket(localpart) else openTcp(localpart)
            // Published before the listeners are installed, because the handlers and the
            // authenticated callback compare against connectionRef.
            connectionRef.set(conn)
            if (conn is AbstractXMPPConnection) {
                // Smack's own automatic reconnection is switched on when possible. The watchdog
                // still forces a full connect() of its own when a ping fails, and errors from the
                // reconnection manager are ignored.
                runCatching { ReconnectionManager.getInstanceFor(conn).enableAutomaticReconnection() }
            }
            installListeners(conn)
            // Refreshes the inbound mark on each authentication, including a resumed stream, but
            // only for the connection that is still current. A late callback from a replaced
            // connection therefore cannot mark the new one as alive.
            conn.addConnectionListener(object : org.jivesoftware.smack.ConnectionListener {
                override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
                    if (connection === connectionRef.get()) touchInbound()
                }
            })
            // Applies manual mode to this connection's roster as well as the global default set
            // above; a failure is ignored.
            runCatching { Roster.getInstanceFor(conn).setSubscriptionMode(Roster.SubscriptionMode.manual) }
            // If enabling carbons fails, the error is ignored and the session simply receives no
            // copies of messages from the account's other clients.
            runCatching { CarbonManager.getInstanceFor(conn).enableCarbons() }
            val pres = PresenceBuilder.buildPresence().ofType(Presence.Type.available).build()
            conn.sendStanza(pres)
            // Marks our own full address, jid plus "/" plus resource, as available in the presence
            // book when one is present.
            presence?.markAvailable(jid + "/" + resource)
            // Starts an immediate last-seen probe over every roster peer that the presence book
            // does not show online.
            schedulePresenceSweep(conn)
            // Seeds the inbound mark so that inboundFresh reports the stream as alive for the next
            // 12 s.
            touchInbound()
            _status.value = XmppStatus.Online
            _bootstrap.tryEmit(Unit)
            // Must come after connectionRef is set, because the loop runs only while connectionRef
            // still points at conn.
            startWatchdog(conn)
            diag("connect online mode=${if (useWebsocket) "websocket" else "tcp"}")
            Unit
        }.onFailure { e ->
            diag("connect failed mode=${if (useWebsocket) "websocket" else "tcp"}: ${e.javaClass.simpleName}: ${e.message}")
            Log.e(TAG, "connect failed", e)
            _status.value = XmppStatus.Error
            // On failure, closes whatever was opened, so connectionRef ends null and lastInboundAt
            // ends at 0.
            disconnectInternal()
        }
    }

    // Logs a diagnostic line and appends it to the on-device debug log, if the files dir exists.
    internal fun diag(line: String) {
        Log.e(TAG, line)
        runCatching {
            // Tries two candidate app files directories and writes only when one of them exists.
            // Any IO error is swallowed, so diagnostic logging never throws into its caller.
            val dir = listOf(File("/data/user/0/im.qilin.app/files"), File("/data/data/im.qilin.app/files"))
                .firstOrNull { it.isDirectory } ?: return@runCatching
            // Each line is the current instant, a tab, the text and a newline.
            File(dir, "qilin-xmpp-debug.log").appendText(Instant.now().toString() + "\t" + line + "\n")
        }
    }

    /** Opens and logs in a connection over the XMPP WebSocket transport. */
    private fun openWebSocket(localpart: String): XMPPConnection {
        // Starts from an empty module set, so the WebSocket module added below is the only
        // transport. The address uses the configured domain, not the domain part of jid.
        val cfg = ModularXmppClientToServerConnectionConfiguration.builder()
            .removeAllModules()
            .setXmppAddressAndPassword("$localpart@$domain", password)
            .setResource(resource)
        // Fixes the endpoint to websocketUrl and turns endpoint discovery off, so no lookup can
        // choose a different endpoint.
        val wsModule = XmppWebSocketTransportModuleDescriptor.getBuilder(cfg)
            .explicitlySetWebSocketEndpointAndDiscovery(websocketUrl, false)
            .build()
        cfg.addModule(wsModule)
        return connectAndLogin(ModularXmppClientToServerConnection(cfg.build()))
    }

    /** Opens and logs in a plain TCP connection; TLS is turned off only for development hosts. */
    private fun openTcp(localpart: String): XMPPConnection {
        // The username is only the localpart. The XMPP domain and the network host are set
        // separately, so host can be an IP address while the domain stays the account's domain.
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
        // The configuration sets SecurityMode.required for every host except the three development
        // hosts, so a non-development server without TLS fails here. setSendPresence(true) has
        // login send its own presence before the one connectBody sends.
        return connectAndLogin(XMPPTCPConnection(cfg))
    }

    /** Connects and logs in [conn]; a failed login closes the open socket before the error goes on. */
    private fun connectAndLogin(conn: AbstractXMPPConnection): XMPPConnection {
        // An exception from connect() propagates unchanged. Only a login failure triggers the
        // cleanup below.
        conn.connect()
        try {
            conn.login()
        } catch (e: Exception) {
            // Errors from the disconnect are ignored, so the login error is the one rethrown to
            // connectBody.
            runCatching { conn.disconnect() }
            throw e
        }
        return conn
    }

    /** Tears the connection down on the session scope and reports offline at once. */
    fun disconnect() {
        // Status becomes Offline at once, before the launched teardown runs, so the connection
        // stays in connectionRef for a short time afterwards.
        scope.launch { disconnectInternal() }
        _status.value = XmppStatus.Offline
    }

    /** Stops the watchdog and closes the current connection, ignoring any error. */
    private fun disconnectInternal() {
        // Cancels the watchdog and zeroes lastInboundAt, so inboundFresh stays false until new
        // traffic arrives on a later connection.
        watchdogJob?.cancel()
        watchdogJob = null
        lastInboundAt.set(0L)
        runCatching {
            // getAndSet(null) detaches the connection before closing it, so a watchdog loop that
            // compares connectionRef with its own conn exits. Errors from closing are ignored.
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
        // For example, last 0 gives false (never touched), last five seconds ago gives true, and
        // last exactly 12 s ago gives false.
        return last > 0L && System.currentTimeMillis() - last < 12_000L
    }

    private fun touchInbound() = lastInboundAt.set(System.currentTimeMillis())

    /** XEP-0199 ping to our own server on [conn]; false on failure. */
    private fun pingOk(conn: XMPPConnection): Boolean = runCatching {
        // The first argument turns off notification of ping-failed listeners, and the reply
        // timeout is 4 s. Any exception maps to false.
        PingManager.getInstanceFor(conn).pingMyServer(false, 4_000L)
    }.getOrDefault(false)

    /**
     * Reuses the current connection if it is authenticated. Otherwise it runs a full connect,
     * waiting on the mutex, and returns the new connection only if that one authenticated; in
     * every other case it returns null.
     */
    private suspend fun ensureConnection(): XMPPConnection? {
        connectionRef.get()?.let { if (it.isAuthenticated) return it }
        if (connect().isFailure) return null
        return connectionRef.get()?.takeIf { it.isAuthenticated }
    }

    /** Liveness loop on [conn]: every 20 s, if no stanza arrived lately, pings the server; if the
     *  ping fails and still nothing arrived, reconnects and ends the loop. */
    private fun startWatchdog(conn: XMPPConnection) {
        // Only one loop runs per session, because any earlier loop is cancelled here.
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            // The loop ends once connectionRef no longer points at conn, for example after
            // disconnect or a newer connect.
            while (isActive && connectionRef.get() === conn) {
                delay(20_000L)
                if (connectionRef.get() !== conn) break
                // Recent traffic skips the ping. For example, with traffic at t=0 the tick at t=20
                // s finds the mark older than 12 s and pings; traffic at t=15 s skips the ping.
                if (inboundFresh()) continue
                // inboundFresh is checked again because a stanza may have arrived during the
                // ping's wait of up to 4 s.
                if (!pingOk(conn) && !inboundFresh()) {
                    diag("watchdog ping failed, reconnect")
                    connect()
                    // The loop stops after calling connect(), because a successful connect starts
                    // a new watchdog for the new connection.
                    break
                }
                // A successful ping counts as inbound traffic, which opens a new 12 s window.
                touchInbound()
            }
        }
    }

    private fun installListeners(conn: XMPPConnection) {
        // self is the bare form of jid, or the raw jid if it cannot be parsed. selfNick is the
        // localpart, used to recognise our own occupant in rooms.
        val self = runCatching { JidCreate.bareFrom(jid).toString() }.getOrDefault(jid)
        val selfNick = jid.substringBefore("@")

        // Any inbound stanza is proof of a live stream — the watchdog's activity signal.
        conn.addAsyncStanzaListener({ touchInbound() }) { true }
        // A closed connection turns the status Offline.
        conn.addConnectionListener(ConnectionWatcher(this, conn))

        // Three paths can feed handleMessage with the same message: the ChatManager listener, the
        // carbon listener and the generic message listener below. The liveIds check in
        // handleMessage drops the repeats.
        val chatManager = ChatManager.getInstanceFor(conn)

        // Live inbound 1:1 messages.
        chatManager.addIncomingListener { from, message, _ ->
            handleMessage(message, from?.asBareJid()?.toString().orEmpty(), self, selfNick, carbon = false)
        }

        // Copies of messages sent or received by another client of ours.
        runCatching {
            // A carbon of a message we sent carries our own bare JID as sender, which is how
            // handleMessage marks it as mine and keys it to the recipient.
            CarbonManager.getInstanceFor(conn).addCarbonCopyReceivedListener { _, carbon, _ ->
                handleMessage(carbon, carbon.from?.asBareJid()?.toString().orEmpty(), self, selfNick, carbon = true)
            }
        }

        // The filter accepts only presences, and each one is passed to handlePresence with this
        // connection.
        conn.addAsyncStanzaListener({ stanza ->
            if (stanza is Presence) handlePresence(conn, stanza, self)
        }) { it is Presence }

        conn.addAsyncStanzaListener({ stanza ->
            val m = stanza as? Message ?: return@addAsyncStanzaListener
            when (m.type) {
                // Error-type messages take the same path as live messages, including receipt
                // extraction and id deduplication.
                Message.Type.error ->
                    handleMessage(m, m.from?.asBareJid()?.toString().orEmpty(), self, selfNick, carbon = false)
                // Headlines carry prefixed JSON notices and never reach handleMessage.
                Message.Type.headline -> handleHeadline(m)
                // Live group messages (MUC history replays are dropped in handleMessage).
                Message.Type.groupchat ->
                    handleMessage(m, m.from?.asBareJid()?.toString().orEmpty(), self, selfNick, carbon = false)
                // For chat and normal messages, receipts are emitted here first. Then a body from
                // someone other than us, or a bodyless chat-state, goes to handleMessage. Our own
                // bodies and other bodyless stanzas stop here.
                Message.Type.chat, Message.Type.normal -> {
                    val from = m.from?.asBareJid()?.toString().orEmpty()
                    // A message with no usable sender is ignored entirely, receipts included.
                    if (from.isBlank()) return@addAsyncStanzaListener
                    emitReceiptIfAny(m, from)
                    // Bodies from others are handled here too; our own are skipped. A bodyless
                    // chat state (typing) reaches no chat listener, so it is handled here as well.
                    if (!m.body.isNullOrBlank() && !from.equals(self, true)) {
                        handleMessage(m, from, self, selfNick, carbon = false)
                    } else if (m.body.isNullOrBlank() && m.hasExtension(ChatStateExtension.NAMESPACE)) {
                        handleMessage(m, from, self, selfNick, carbon = false)
                    }
                }
                else -> Unit
            }
        }) { it is Message }
    }

    private fun handlePresence(conn: XMPPConnection, p: Presence, selfBare: String) {
        // Without a presence book this handler does nothing. Blank senders, our own presences and
        // any address containing "@conference." are ignored.
        val book = presence ?: return
        val jidFull = p.from?.toString().orEmpty()
        val bare = PresenceBook.bare(jidFull)
        if (bare.isBlank() || bare.equals(selfBare, true) || bare.contains("@conference.")) return
        when (p.type) {
            // The full JID is passed, so the book can track each client instance of the peer
            // separately.
            Presence.Type.available -> book.markAvailable(jidFull)
            Presence.Type.unavailable -> {
                // Only when no instance of the peer is left do we ask for the last-seen time.
                if (!book.markUnavailable(jidFull)) {
                    // Clearing the throttle entry lets requestLastSeen query straight away when
                    // the peer goes offline, even if it was asked within the last 15 s.
                    lastSeenAsked.remove(bare)
                    scope.launch { requestLastSeen(conn, bare) }
                }
            }
            // All four subscription types collapse into one signal that carries only the bare JID.
            Presence.Type.subscribe,
            Presence.Type.subscribed,
            Presence.Type.unsubscribe,
            Presence.Type.unsubscribed -> _friendSignals.tryEmit(bare)
            else -> Unit
        }
    }

    private fun schedulePresenceSweep(conn: XMPPConnection) {
        // Runs the probe immediately, over the whole roster (peers null).
        probeIdle(conn, null)
    }

    /** Asks for the last-seen time of [peers] (all roster peers if null) that are not online. */
    fun probeIdle(peers: Collection<String>? = null) {
        // The public overload does nothing when there is no connection.
        val conn = connectionRef.get() ?: return
        probeIdle(conn, peers)
    }

    private fun probeIdle(conn: XMPPConnection, peers: Collection<String>?) {
        val book = presence ?: return
        // The queries run one after another in a single coroutine, so a slow last-activity reply
        // delays the rest. A failure to read the roster yields an empty target list.
        scope.launch {
            val targets = peers
                ?: runCatching { Roster.getInstanceFor(conn).entries.map { it.jid.toString() } }
                    .getOrDefault(emptyList())
            for (peer in targets) {
                val bare = PresenceBook.bare(peer)
                // Peers already online are skipped here, and requestLastSeen checks again before
                // querying.
                if (book.get(bare)?.online == true) continue
                requestLastSeen(conn, bare)
            }
        }
    }

    /** XEP-0012 last-activity query for an offline [peer]; the result is stored as its last-seen
     *  time, a failure marks the peer offline. */
    internal fun requestLastSeen(conn: XMPPConnection, peer: String) {
        // Returns early with no book, a blank peer, an address containing "@conference.", or a
        // peer already online.
        val book = presence ?: return
        if (peer.isBlank() || peer.contains("@conference.")) return
        if (book.get(peer)?.online == true) return
        // Ask each peer at most once per 15 s.
        val now = System.currentTimeMillis()
        // For example, a peer last asked at t=100000 is skipped at t=110000 because 100000 >
        // 95000, and asked again at t=116000 because 100000 > 101000 is false.
        if ((lastSeenAsked[peer] ?: 0L) > now - 15_000) return
        lastSeenAsked[peer] = now
        runCatching {
            // This is a blocking network call on the caller's thread, which is why the callers run
            // it inside launched IO coroutines.
            val last = LastActivityManager.getInstanceFor(conn)
                .getLastActivity(JidCreate.from(peer))
            // idleTime is in seconds. With idleTime 300, the stored instant is now minus 300000
            // ms, written as an ISO string. now is taken before the query, not after the reply.
            book.noteLastSeen(
                peer,
                Instant.ofEpochMilli(now - last.idleTime * 1000).toString(),
            )
        }.onFailure { book.noteOffline(peer) }
    }


    // Headline messages carry room, history, membership and channel notices
    // as a prefixed JSON payload in the body.
    private fun handleHeadline(message: Message) {
        // The body is trimmed and checked against the four prefixes in order. An unknown prefix or
        // JSON that fails to parse is dropped silently, and nothing here reaches inbox or
        // incoming.
        val raw = message.body?.trim().orEmpty()
        when {
            raw.startsWith("qilin-room:") -> {
                val json = runCatching { JSONObject(raw.removePrefix("qilin-room:")) }.getOrNull() ?: return
                // Fields are read by position as kind, id, dialogId and avatar; a missing key
                // becomes an empty string.
                val notice = RoomProfileNotice(
                    json.optString("kind"),
                    json.optString("id"),
                    json.optString("dialogId"),
                    if (json.has("avatar")) json.optString("avatar") else "",
                )
                // A notice needs at least one of id or dialogId to be published.
                if (notice.id.isBlank() && notice.dialogId.isBlank()) return
                scope.launch { _roomProfiles.emit(notice) }
            }

            raw.startsWith("qilin-history:") -> {
                val json = runCatching { JSONObject(raw.removePrefix("qilin-history:")) }.getOrNull() ?: return
                // Only clears scoped to "me" go on. A notice also needs both peer and clearedAt.
                if (json.optString("scope") != "me") return
                val peer = json.optString("peer")
                val clearedAt = json.optString("clearedAt")
                if (peer.isNotBlank() && clearedAt.isNotBlank()) {
                    scope.launch { _selfClears.emit(SelfClearNotice(peer, clearedAt)) }
                }
            }

            raw.startsWith("qilin-membership:") -> {
                val json = runCatching { JSONObject(raw.removePrefix("qilin-membership:")) }.getOrNull() ?: return
                // Fields are kind, id, title and public, where a missing "public" reads as false.
                val notice = MembershipNotice(
                    json.optString("kind"),
                    json.optString("id"),
                    json.optString("title"),
                    json.optBoolean("public"),
                )
                if (notice.id.isBlank()) return
                scope.launch { _memberships.emit(notice) }
            }

            raw.startsWith("qilin-channel:") -> {
                val json = runCatching { JSONObject(raw.removePrefix("qilin-channel:")) }.getOrNull() ?: return
                // media may be a nested object, which is turned back into JSON text, or a string
                // kept as is; any other value becomes an empty string.
                val media = json.opt("media")
                // Fallbacks: postId then id; seq 0 when missing; at, then createdAt, then the
                // current instant; kind "post"; authorId turned to text so numeric ids work; views
                // and commentCount default to 0.
                val notice = ChannelNotice(
                    json.optString("channelId"),
                    json.optString("postId").ifBlank { json.optString("id") },
                    json.optLong("seq"),
                    json.optString("body"),
                    json.optString("author"),
                    json.optString("at")
                        .ifBlank { json.optString("createdAt") }
                        .ifBlank { Instant.now().toString() },
                    json.optString("kind").ifBlank { "post" },
                    when (media) {
                        is JSONObject -> media.toString()
                        is String -> media
                        else -> ""
                    },
                    json.opt("authorId")?.toString().orEmpty(),
                    json.optInt("views", 0),
                    json.optInt("commentCount", 0),
                )
                // Notices without a channelId are dropped.
                if (notice.channelId.isBlank()) return
                scope.launch { _channelNotices.emit(notice) }
            }
        }
    }

    // Emits a receipt for a chat marker or delivery receipt; returns whether one was found.
    private fun emitReceiptIfAny(message: Message, fromBare: String): Boolean {
        // A blank sender never yields a receipt.
        if (fromBare.isBlank()) return false

        // The id is looked up three ways in turn: a typed chat-marker extension, then a generic
        // element's id attribute, then a regex over the element's XML. For example, an element
        // serialized as received with id 'abc' yields "abc" from the regex.
        fun idOf(element: String, namespace: String): String? {
            val marker: ExtensionElement? = when (element) {
                "displayed" -> message.getExtension(ChatMarkersElements.DisplayedExtension::class.java)
                    ?: message.extensions.filterIsInstance<ChatMarkersElements.DisplayedExtension>().firstOrNull()
                "received" -> message.getExtension(ChatMarkersElements.ReceivedExtension::class.java)
                    ?: message.extensions.filterIsInstance<ChatMarkersElements.ReceivedExtension>().firstOrNull()
                else -> null
            }
            // A typed marker with a blank id returns null at once, without trying the generic
            // lookups.
            if (marker is ChatMarkersElements.DisplayedExtension) {
                return marker.id.takeIf { it.isNotBlank() }
            }
            if (marker is ChatMarkersElements.ReceivedExtension) {
                return marker.id.takeIf { it.isNotBlank() }
            }
            val extension = message.getExtensionElement(element, namespace) ?: return null
            val attribute = (extension as? StandardExtensionElement)?.getAttributeValue("id")
            if (!attribute.isNullOrBlank()) return attribute
            // Fall back to reading the id attribute from the serialized element.
            val xml = runCatching { extension.toXML().toString() }.getOrNull().orEmpty()
            // The pattern takes the first id attribute in either quote style; a missing or blank
            // value gives null.
            return Regex("\\bid=[\"']([^\"']+)[\"']").find(xml)
                ?.groupValues
                ?.getOrNull(1)
                ?.takeIf { it.isNotBlank() }
        }

        // displayed wins over received. Among received forms, the chat-markers element is tried
        // before the delivery-receipts namespace.
        val displayedId = idOf("displayed", "urn:xmpp:chat-markers:0")
        val receivedId = if (displayedId != null) {
            null
        } else {
            idOf("received", "urn:xmpp:chat-markers:0") ?: idOf("received", "urn:xmpp:receipts")
        }
        val (id, kind) = when {
            !displayedId.isNullOrBlank() -> displayedId to "displayed"
            !receivedId.isNullOrBlank() -> receivedId to "received"
            else -> return false
        }
        // Emits in a launched coroutine and returns true without waiting for the emit.
        scope.launch { _receipts.emit(IncomingReceipt(id, fromBare, kind)) }
        return true
    }

    /**
     * The pipeline runs in order: receipts, chat states, the room-history filter, the content
     * check, id and deduplication, then conversation key and direction, and finally the inbox and
     * the incoming flow. Each early return ends delivery for this stanza only.
     */
    private fun handleMessage(
        message: Message,
        fromBare: String,
        selfBare: String,
        selfNick: String,
        carbon: Boolean,
    ) {
        // Receipt fact MUST flow even for messages with no renderable body.
        if (emitReceiptIfAny(message, fromBare) &&
            message.body.isNullOrBlank()
        ) return
        // Chat-state notification: typing indicator and bodyless messageComposing are both out of band.
        message.extensions
            .filterIsInstance<ChatStateExtension>()
            .firstOrNull()
            ?.let { cs ->
                val from = fromBare
                // Chat states from our own bare JID (another client of ours) emit nothing, and
                // processing carries on.
                if (from.isNotBlank() && !from.equals(
                        selfBare,
                        ignoreCase = true
                    )
                ) {
                    // Only the state name "composing" counts as typing; paused, active, inactive
                    // and gone all report false.
                    val composing = cs.chatState?.name == "composing"
                    scope.launch { _chatStates.emit(IncomingChatState(from, composing)) }
                    // A bodyless chat state stops here. With a body, the message is still
                    // delivered after the typing update.
                    if (message.body.isNullOrBlank()) return
                }
            }
        // Never deliver the MUC history replay.
        if (message.type == Message.Type.groupchat &&
            isMucHistory(message)
        ) return
        // A retraction may arrive without a body; it is still delivered.
        val retractId = MessageRefs.retractTarget(message)
        // The body is trimmed, so a whitespace-only body counts as empty in the check below.
        var body = (message.body ?: "").trim()
        val callNotice = MessageRefs.noticeOf(message)
        val attachment = MessageRefs.fileOf(message)
        val embed = MessageRefs.linkOf(message)
        // Nothing to deliver: no body, no retraction, no notice, no file and no link.
        if (body.isEmpty() && retractId.isBlank() &&
            callNotice == null &&
            attachment == null &&
            embed == null
        ) return
        // Message id: the origin-id, else the stanza-id, else a fresh random id.
        val rawId = (MessageRefs.originOf(message).ifBlank { message.stanzaId ?: "" })
            .ifBlank { UUID.randomUUID().toString() }
        // The id is the origin-id, else the stanza id, else a random UUID. A random id never
        // matches a repeat, so such a message is not deduplicated.
        val id = rawId.toString()
        // Drop messages whose id was already delivered live.
        if (!liveIds.add(id)) return
        // For example, the 401st distinct id clears the set, and only that id is kept.
        if (liveIds.size > 400) { liveIds.clear(); liveIds.add(id) }
        val fromBareStr = fromBare
        val toStanza = message.to?.asBareJid()?.toString() ?: ""
        // A message counts as a group message if it is groupchat type or either party's address
        // contains "@conference.".
        val isGroup =
            message.type == Message.Type.groupchat ||
                fromBareStr.contains("@conference.") ||
                toStanza.contains("@conference.")
        val fromResource = message.from?.resourceOrNull?.toString() ?: ""
        // The room address from the sender, else the room address from the recipient. For our own
        // 1:1 carbon, the key is the recipient: a carbon from self to bob@x keys to "bob@x".
        // Otherwise the key is the sender, and a blank result falls back to the sender.
        val convKey =
            when {
                isGroup && (fromBareStr.contains("@conference.") || ChatroomWire.isRoomJid(fromBareStr)) -> fromBareStr
                isGroup && (toStanza.contains("@conference.") || ChatroomWire.isRoomJid(toStanza)) -> toStanza
                fromBareStr.equals(selfBare, ignoreCase = true) -> toStanza
                else -> fromBareStr
            }.ifBlank { fromBareStr }
        // A group row is outgoing only when the sender occupant is our nick; a 1:1 carbon is
        // outgoing only when sent from our own bare JID.
        val isSelf =
            if (isGroup) {
                // In rooms, direction comes from the occupant nick, because the sender's bare
                // address is the room itself.
                XmppAddresses.sameMucOccupant(fromResource, selfNick)
            } else {
                fromBareStr.equals(selfBare, ignoreCase = true)
            }
        // Rooms show the occupant nick base, and 1:1 messages the sender's localpart. A room
        // message without a resource also falls back to the localpart.
        val displayName =
            if (isGroup &&
                fromResource.isNotBlank()
            ) {
                XmppAddresses.mucOccupantBase(fromResource)
            } else {
                fromBareStr.substringBefore("@")
            }
        // The stamp is the local receive time, not any delay stamp on the stanza.
        val sentAtIso = java.time.Instant.now().toString()
        // Group rows carry the room JID, 1:1 rows the sender's bare JID.
        val recipientJid = if (isGroup) convKey else fromBareStr
        // noticeKind is the notice's "kind" entry, or "" when there is no notice.
        val msg =
            IncomingChat(
                originId = id,
                dialogId = convKey,
                fromBare = recipientJid,
                fromName = displayName,
                body = body,
                stamp = sentAtIso,
                mine = isSelf,
                carbon = carbon,
                replaceId = MessageRefs.replaceTarget(message),
                retractId = retractId,
                reply = MessageRefs.replyOf(message),
                forward = MessageRefs.forwardOf(message),
                noticeKind = callNotice?.get("kind") ?: "",
                notice = callNotice,
                file = attachment,
                link = embed,
            )

        // Keep a copy in the in-memory inbox before publishing.
        inbox.add(
            ChatMessage(
                id = id,
                from = fromBareStr,
                to = toStanza,
                body = body,
                encrypted = body.startsWith("qilin-omemo:"),
                stamp = sentAtIso,
            ),
        )
        // The inbox add happens first, so the inbox holds the message before any collector sees
        // it.
        scope.launch { _incoming.emit(msg) }
    }

    /** XEP-0085 typing indicator for a 1:1 conversation. Best-effort, never throws out. */
    suspend fun sendChatState(
        toBare: String,
        composing: Boolean,
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Never reconnects, and fails with "offline" when there is no connection.
            val conn = connectionRef.get() ?: return@withContext Result.failure(IllegalStateException("offline"))
            runCatching {
                if (toBare.isBlank() || toBare.contains("@conference.")) {
                    // The block yields a Result of its own, and getOrElse below unwraps it,
                    // turning any thrown error into a failure.
                    return@runCatching Result.failure(IllegalArgumentException("not-dm"))
                }
                // Sent to the bare JID as chat type with composing or paused; no other state is
                // ever sent.
                conn.sendStanza(
                    MessageBuilder
                        .buildMessage()
                        .to(JidCreate.bareFrom(toBare))
                        .ofType(Message.Type.chat)
                        .addExtension(ChatStateExtension(if (composing) ChatState.composing else ChatState.paused))
                        .build(),
                )
                Result.success(Unit)
            }.getOrElse { Result.failure(it) }
        }

    /**
     * Reconnects if needed, then returns the id it used. That id is both the stanza id and the
     * origin-id, so carbons, echoes and receipts for this message carry it back.
     */
    suspend fun sendChat(
        toBare: String,
        body: String,
        extras: WireExtras = WireExtras(),
        id: String = UUID.randomUUID().toString(),
    ): Result<String> =
        withContext(Dispatchers.IO) {
            val conn = ensureConnection() ?: return@withContext Result.failure(IllegalStateException("offline"))
            val result = runCatching {
                val builder = MessageBuilder.buildMessage(id)
                    .to(JidCreate.bareFrom(toBare))
                    .setBody(body)
                    .ofType(Message.Type.chat)
                    .addExtension(MessageRefs.originId(id))
                // Corrections of an already-sent message (replaceId non-blank) request no receipt
                // and are not markable.
                if (extras.replaceId.isBlank()) {
                    builder.addExtension(MessageRefs.receiptRequest())
                    builder.addExtension(ChatMarkersElements.MarkableExtension.INSTANCE) // XEP-0333
                }
                // Extra extensions from extras are added after the origin-id and the markers.
                for (wireEx in MessageRefs.extensions(extras)) builder.addExtension(wireEx)
                conn.sendStanza(builder.build())
                diag("sendChat ok to=$toBare id=$id len=${body.length}")
                id
            }
            // A failure is logged, and the Result is returned unchanged.
            result.onFailure { e -> diag("sendChat fail to=$toBare: ${e.javaClass.simpleName}: ${e.message}") }
        }

    // XEP-0333：发送 displayed marker
    suspend fun sendDisplayed(toBare: String, originId: String, muc: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        // Never reconnects. JidCreate.from accepts a bare or full address, and muc selects
        // groupchat type.
        val conn = connectionRef.get() ?: return@withContext Result.failure(IllegalStateException("offline"))
        if (toBare.isBlank() || originId.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException("missing to/id"))
        }
        // A failure is logged and returned as the Result.
        runCatching {
            val mb = MessageBuilder.buildMessage()
                .to(JidCreate.from(toBare))
                .ofType(if (muc) Message.Type.groupchat else Message.Type.chat)
                .addExtension(ChatMarkersElements.DisplayedExtension(originId))
            conn.sendStanza(mb.build())
            diag("displayed to=$toBare id=$originId muc=$muc")
        }.onFailure { e ->
            diag("displayed fail to=$toBare: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // 群聊 groupchat：经 Smack MultiUserChat 发送
    suspend fun sendGroupChat(
        roomJid: String,
        body: String,
        nick: String = jid.substringBefore("@"),
        extras: WireExtras = WireExtras(),
        id: String = UUID.randomUUID().toString(),
    ): Result<String> = withContext(Dispatchers.IO) {
        // Rooms that ChatroomWire recognises are checked against chatroomRole, which is null when
        // not joined. Other rooms are joined here on demand, with no history. A failed check
        // becomes a failed Result.
        val conn = ensureConnection() ?: return@withContext Result.failure(IllegalStateException("offline"))
        runCatching {
            val roomBare = JidCreate.entityBareFrom(roomJid)
            val room = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(roomBare)
            if (ChatroomWire.isRoomJid(roomJid)) {
                check(ChatroomWire.canPost(chatroomRole(roomJid))) { "当前无法在聊天室发言" }
            } else {
                // enterRoom returns at once if already joined, so repeated sends do not join
                // again.
                enterRoom(room, presenceNick(nick))
            }
            // stanza id 自己指定，拿来在 echo 里识别自己发的那条
            val mb = MessageBuilder.buildMessage(id)
                .to(roomBare)
                .setBody(body)
                .ofType(Message.Type.groupchat)
                .addExtension(MessageRefs.originId(id))
            // Corrections are not markable; every send gets the origin-id and the extras.
            if (extras.replaceId.isBlank()) mb.addExtension(ChatMarkersElements.MarkableExtension.INSTANCE)
            MessageRefs.extensions(extras).forEach { mb.addExtension(it) }
            if (ChatroomWire.isRoomJid(roomJid)) {
                // 先注册收集器，再发送，避免 echo 早于 nextResult 错过。
                val collector = conn.createStanzaCollector { stanza ->
                    stanza is Message &&
                        stanza.from?.asBareJid() == roomBare &&
                        (stanza.type == Message.Type.error || stanza.type == Message.Type.groupchat) &&
                        (stanza.stanzaId == id || MessageRefs.originOf(stanza) == id)
                }
                // For recognised rooms, the call waits for the room's echo of this id, either
                // groupchat or error. A timeout or an error reply throws, which becomes a failed
                // Result.
                try {
                    room.sendMessage(mb)
                    collector.nextResultOrThrow<Message>()
                } finally {
                    // The collector is cancelled on every path, so it stops collecting after this
                    // call.
                    collector.cancel()
                }
            } else {
                // For other rooms, the call returns once the message is sent, without waiting for
                // an echo.
                room.sendMessage(mb)
            }
            id
        }
    }

    // XEP-0424：发 retract stanza 撤回消息
    suspend fun sendRetract(toBare: String, targetId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Never reconnects. Addresses containing "@conference." or recognised rooms use groupchat
        // type, and recognised rooms also need a role that may post.
        val conn = connectionRef.get() ?: return@withContext Result.failure(IllegalStateException("offline"))
        runCatching {
            val isChatroom = ChatroomWire.isRoomJid(toBare)
            if (isChatroom) {
                check(ChatroomWire.canPost(chatroomRole(toBare))) { "当前无法在聊天室发言" }
            }
            val type = if (toBare.contains("@conference.") || isChatroom) Message.Type.groupchat else Message.Type.chat
            // The retraction gets a fresh random stanza id of its own, and the target id travels
            // only in the retract extension.
            val mb = MessageBuilder.buildMessage(UUID.randomUUID().toString())
                .to(JidCreate.from(toBare))
                .ofType(type)
                // 撤回目标由 retract 扩展标明，正文为固定文本
                .setBody("消息已删除")
                .addExtension(MessageRefs.retract(targetId))
            conn.sendStanza(mb.build())
        }
    }

    // MAM：拉某会话最新一条消息
    suspend fun mamPeekLatest(withBare: String): IncomingChat? {
        // Whether the peer is a room is judged by "@conference." in the address. Returns the
        // single item of the newest page, or null.
        val list = mamFetchLatest(withBare, limit = 1, muc = withBare.contains("@conference."))
        return list.lastOrNull()
    }

    // MAM 全量：拉全账号最近 limit 条消息
    suspend fun mamRecent(limit: Int = 40): List<IncomingChat> =
        mamFetchLatest("", limit, muc = false, wide = true)


    // Up to three attempts, backing off 400 ms then 800 ms; gives up once the connection is gone.
    suspend fun mamFetchLatest(
        withBare: String,
        limit: Int,
        muc: Boolean = false,
        nick: String = "",
        wide: Boolean = false,
        before: Instant? = null
    ): List<IncomingChat> {
        // Both "no messages" and "every attempt failed" come back as an empty list. For example,
        // failures at attempts 0 and 1 wait 400 ms and 800 ms, and a failure at attempt 2 returns
        // at once.
        if (connectionRef.get() == null) return emptyList()
        val attempts = 3
        for (attempt in 0 until attempts) {
            val page = mamFetchLatestAttempt(withBare, limit, muc, nick, wide, before)
            if (page != null) return page
            if (connectionRef.get() == null) return emptyList()
            if (attempt < 2) delay((attempt + 1) * 400L)
        }
        return emptyList()
    }

    // Returns null when the query failed or MAM is unsupported, so the caller may retry.
    private suspend fun mamFetchLatestAttempt(
        withBare: String,
        limit: Int,
        muc: Boolean,
        nick: String,
        wide: Boolean,
        before: Instant?
    ): List<IncomingChat>? = withContext(Dispatchers.IO) {
        // Returns null when there is no connection, MAM is unsupported or anything throws, and a
        // null makes mamFetchLatest retry.
        val connection = connectionRef.get() ?: return@withContext null
        runCatching {
            val selfBare = JidCreate.bareFrom(jid).toString()
            val selfNick = nick.ifBlank { jid.substringBefore("@") }
            // Room archives are queried on the room; rooms that ChatroomWire does not recognise
            // are joined first, with no history.
            val mam = if (muc) {
                val room = MultiUserChatManager.getInstanceFor(connection)
                    .getMultiUserChat(JidCreate.entityBareFrom(withBare))
                if (!ChatroomWire.isRoomJid(withBare)) {
                    enterRoom(room!!, presenceNick(selfNick))
                }
                MamManager.getInstanceFor(room)
            } else {
                MamManager.getInstanceFor(connection, JidCreate.bareFrom(selfBare))
            }
            if (!mam.isSupported) {
                diag("mam unsupported with=$withBare muc=$muc")
                return@withContext null
            }
            runCatching { mam.mamNamespace }
            val query = MamManager.MamQueryArgs.builder()
                .setResultPageSizeTo(limit.coerceIn(1, 100))
                .queryLastPage()
            if (ChatroomWire.isRoomJid(withBare)) {
                // For recognised rooms, results are bounded from ChatroomWire.oldestHistory().
                // When before is set, they are also bounded to 1 ms before it, so the message at
                // exactly before is not returned again.
                query.limitResultsSince(Date.from(ChatroomWire.oldestHistory()))
                if (before != null) {
                    query.limitResultsBefore(Date.from(before.minusMillis(1L)))
                }
            }
            // Only a targeted 1:1 query is filtered by peer. Wide and room queries return whatever
            // the archive holds.
            if (!muc && !wide && withBare.isNotBlank()) {
                query.limitResultsToJid(JidCreate.bareFrom(withBare))
            }
            val page = mam.queryArchive(query.build()).page
            val forwarded = page.forwarded
            // Archive result ids are matched to forwarded items by position; a missing id reads as
            // "".
            val resultIds = page.mamResultExtensions.map { it.id ?: "" }
            diag("mam query with=$withBare muc=$muc page=${forwarded.size}")
            forwarded.mapIndexedNotNull { index, item ->
                val message = item.forwardedStanza as? Message ?: return@mapIndexedNotNull null
                val retracted = MessageRefs.retractTarget(message)
                var body = message.body?.trim().orEmpty()
                // A retraction with no body gets a fixed placeholder body.
                if (body.isEmpty() && retracted.isNotBlank()) {
                    body = "\u6d88\u606f\u5df2\u5220\u9664"
                }
                val notice = MessageRefs.noticeOf(message)
                val file = MessageRefs.fileOf(message)
                val link = MessageRefs.linkOf(message)
                // An item with no body, notice, file or link is kept only if its XML mentions an
                // encryption marker. It then gets the bare "qilin-omemo:" body as a placeholder.
                if (body.isEmpty() && notice == null && file == null && link == null) {
                    // Empty plain body: keep it only as an encrypted-payload placeholder.
                    val xml = runCatching { message.toXML().toString() }.getOrDefault("")
                    if (!xml.contains("qilin-omemo", ignoreCase = true) &&
                        !xml.contains("urn:xmpp:omemo", ignoreCase = true) &&
                        !xml.contains("encrypted", ignoreCase = true)
                    ) {
                        return@mapIndexedNotNull null
                    }
                    body = "qilin-omemo:"
                }
                val from = message.from
                val to = message.to
                var peer = to?.asBareJid()?.toString() ?: ""
                // A missing sender falls back to withBare.
                val fromBare = (from?.asBareJid()?.toString() ?: "").ifBlank { withBare }
                val resource = from?.resourceOrNull?.toString() ?: ""
                val inRoom = muc || fromBare.contains("@conference.") || peer.contains("@conference.")
                // A non-wide query always keys items to withBare. A wide query keys room senders
                // and incoming 1:1 messages to the sender, and our own 1:1 messages to the
                // recipient. For example, alice@x to self gives alice@x, and self to bob@x gives
                // bob@x.
                if (!wide) {
                    peer = withBare
                } else if (fromBare.contains("@conference.") ||
                    !peer.contains("@conference.") && !fromBare.equals(selfBare, ignoreCase = true)
                ) {
                    peer = fromBare
                }
                val outgoing = if (inRoom) {
                    XmppAddresses.sameMucOccupant(resource, selfNick)
                } else {
                    fromBare.equals(selfBare, ignoreCase = true)
                }
                // Without a delay stamp, the item takes the fetch time, so repeated fetches give
                // it different timestamps. The stamp keeps its milliseconds (".000Z" too), so it
                // compares as a string with the server's clear marks.
                val timestamp = item.delayInformation?.stamp?.toInstant()?.let { MILLIS_INSTANT.format(it) }
                    ?: Instant.now().toString()
                val archiveId = resultIds.getOrNull(index).orEmpty()
                val stanzaRef = MessageRefs.originOf(message).ifBlank { message.stanzaId ?: "" }
                // The id is the origin-id, else the stanza id, else the archive result id, else a
                // random UUID.
                val id = stanzaRef.ifBlank { archiveId }.ifBlank { UUID.randomUUID().toString() }
                val conversation = if (wide) peer.ifBlank { withBare } else withBare
                // In rooms the sender field holds the room address, matching live delivery.
                val sender = if (inRoom) conversation else fromBare
                val senderName = if (inRoom && resource.isNotBlank()) {
                    XmppAddresses.mucOccupantBase(resource)
                } else {
                    fromBare.substringBefore("@")
                }
                val replaced = MessageRefs.replaceTarget(message)
                val reply = MessageRefs.replyOf(message)
                val forward = MessageRefs.forwardOf(message)
                val noticeKind = notice?.get("kind") ?: ""
                IncomingChat(
                    id,
                    conversation,
                    sender,
                    senderName,
                    body,
                    timestamp,
                    outgoing,
                    noticeKind = noticeKind,
                    replaceId = replaced,
                    retractId = retracted,
                    reply = reply,
                    forward = forward,
                    notice = notice,
                    file = file,
                    link = link,
                    archived = ChatroomWire.isRoomJid(withBare)
                )
            }
        }.getOrElse { e ->
            diag("mam failed with=$withBare muc=$muc: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }


    /**
     * Subscribe (add) a contact: sends `<presence type='subscribe'/>`.
     */
    suspend fun signalSubscribe(toBare: String): Result<Unit> =
        sendPresenceType(toBare, org.jivesoftware.smack.packet.Presence.Type.subscribe)

    /**
     * Decline a pending friend request from [toBare]. Sends `<presence type='unsubscribed'/>`
     * without touching the roster. Fails when offline or when the send fails.
     */
    suspend fun declineFriend(toBare: String): Result<Unit> =
        sendPresenceType(toBare, org.jivesoftware.smack.packet.Presence.Type.unsubscribed)

    /**
     * Remove a friend: drops the roster entry if there is one, then sends `unsubscribed`
     * and `unsubscribe` presences. Fails when offline or when any step throws.
     */
    suspend fun removeFriend(toBare: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Steps run in order: remove the roster entry if there is one, then send unsubscribed,
        // then unsubscribe. The first exception stops the remaining steps and is returned as the
        // failure.
        val conn = connectionRef.get()
            ?: return@withContext Result.failure(IllegalStateException("offline"))
        try {
            val target = JidCreate.bareFrom(toBare)
            val roster = org.jivesoftware.smack.roster.Roster.getInstanceFor(conn)
            roster.getEntry(target)?.let { roster.removeEntry(it) }
            conn.sendStanza(conn.stanzaFactory.buildPresenceStanza()
                .ofType(org.jivesoftware.smack.packet.Presence.Type.unsubscribed).to(target).build())
            conn.sendStanza(conn.stanzaFactory.buildPresenceStanza()
                .ofType(org.jivesoftware.smack.packet.Presence.Type.unsubscribe).to(target).build())
            Result.success(Unit)
        } catch (t: Throwable) { Result.failure(t) }
    }

    /**
     * Confirm a friend request and ask back: creates the roster item for [toBare] (named [name],
     * or unnamed when blank), then sends `subscribed` followed by `subscribe`.
     */
    suspend fun confirmFriend(toBare: String, name: String): Result<Unit> = withContext(Dispatchers.IO) {
        val conn = connectionRef.get()
            ?: return@withContext Result.failure(IllegalStateException("offline"))
        try {
            val target = JidCreate.bareFrom(toBare)
            val roster = org.jivesoftware.smack.roster.Roster.getInstanceFor(conn)
            // Creates the roster item with no groups. If this throws, neither presence is sent.
            roster.createItem(target, name.takeUnless { it.isBlank() }, null)
            conn.sendStanza(conn.stanzaFactory.buildPresenceStanza()
                .ofType(org.jivesoftware.smack.packet.Presence.Type.subscribed).to(target).build())
            conn.sendStanza(conn.stanzaFactory.buildPresenceStanza()
                .ofType(org.jivesoftware.smack.packet.Presence.Type.subscribe).to(target).build())
            Result.success(Unit)
        } catch (t: Throwable) { Result.failure(t) }
    }

    // Sends a bare presence of the given type to toBare on the IO dispatcher, with no roster write.
    private suspend fun sendPresenceType(
        toBare: String,
        type: org.jivesoftware.smack.packet.Presence.Type,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Never reconnects; an unparsable address or a send error comes back as a failure.
        val conn = connectionRef.get()
            ?: return@withContext Result.failure(IllegalStateException("offline"))
        try {
            conn.sendStanza(
                conn.stanzaFactory.buildPresenceStanza()
                    .ofType(type)
                    .to(JidCreate.bareFrom(toBare))
                    .build()
            )
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Create an instant MUC at [roomJid], joining as [nick]. A failure of the create/makeInstant
     * step is only logged via diag; the call still succeeds. Fails when offline or when the
     * room JID cannot be resolved.
     */
    suspend fun createInstantRoom(roomJid: String, nick: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Fails with "offline" or when the address does not parse. Otherwise it succeeds even
            // when create or makeInstant throws, in which case the error is only logged through
            // diag.
            val conn = connectionRef.get() ?: return@withContext Result.failure(IllegalStateException("offline"))
            try {
                val mucMgr = MultiUserChatManager.getInstanceFor(conn)
                val room = mucMgr.getMultiUserChat(JidCreate.entityBareFrom(roomJid))
                runCatching { room.create(Resourcepart.from(nick)).makeInstant() }
                    .onFailure { diag("createRoom instant: ${it.javaClass.simpleName}: ${it.message}") }
                Result.success(Unit)
            } catch (t: Throwable) {
                Result.failure(t)
            }
        }




    suspend fun inviteGuard(roomJid: String, guardJid: String): Result<Unit> = withContext(Dispatchers.IO) {
        val conn = connectionRef.get() ?: return@withContext Result.failure(IllegalStateException("offline"))
        // Errors from JID parsing or the invite become a failed Result. The invite carries an
        // empty reason.
        runCatching {
            val muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(JidCreate.entityBareFrom(roomJid))
            val guard = JidCreate.entityBareFrom(guardJid)
            // Granting admin is best effort; the invite is sent either way.
            runCatching { muc.grantAdmin(guard) }
            muc.invite(guard, "")
        }
    }

    /**
     * Set-backed membership check, so the lookup matches roomJid exactly as it was stored.
     */
    fun wasChatroomDestroyed(roomJid: String): Boolean = roomJid in destroyedChatrooms

    suspend fun joinMuc(roomJid: String, nick: String): Result<Unit> = withContext(Dispatchers.IO) {
        val conn = connectionRef.get() ?: return@withContext Result.failure(IllegalStateException("offline"))
        runCatching {
            val muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(JidCreate.entityBareFrom(roomJid))
            // For recognised rooms, a room already seen destroyed is refused. A destroy listener
            // is added that records the room and removes itself. Any earlier room's listener is
            // removed, so only the latest joined room is tracked.
            if (ChatroomWire.isRoomJid(roomJid)) {
                check(roomJid !in destroyedChatrooms) { "\u804a\u5929\u5ba4\u5df2\u89e3\u6563" }
                val listener = object : UserStatusListener {
                    override fun roomDestroyed(alternateMUC: MultiUserChat?, password: String?, reason: String?) {
                        destroyedChatrooms.add(roomJid)
                        muc.removeUserStatusListener(this)
                    }
                }
                muc.addUserStatusListener(listener)
                chatroomListener?.let { (oldMuc, oldListener) -> oldMuc.removeUserStatusListener(oldListener) }
                chatroomListener = muc to listener
            }
            // Joins with no history, and returns at once if the room is already joined.
            enterRoom(muc, presenceNick(nick))
        }
    }

    fun chatroomRole(roomJid: String): String? {
        // Returns null when offline, unauthenticated, without a nickname, not joined or with no
        // occupant entry. Otherwise it returns the role's enum name as text.
        val conn = connectionRef.get() ?: return null
        if (!conn.isAuthenticated) return null
        val muc = MultiUserChatManager.getInstanceFor(conn)
            .getMultiUserChat(JidCreate.entityBareFrom(roomJid))
        val nick = muc.nickname ?: return null
        if (!muc.isJoined) return null
        return muc.getOccupant(JidCreate.entityFullFrom("$roomJid/$nick"))?.role?.name
    }

    suspend fun leaveChatroom(roomJid: String) = withContext(Dispatchers.IO) {
        // Does nothing when there is no authenticated connection. Errors from leave are ignored.
        val conn = connectionRef.get() ?: return@withContext
        if (!conn.isAuthenticated) return@withContext
        val muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(JidCreate.entityBareFrom(roomJid))
        runCatching { muc.leave() }
        // Clears the tracked destroy listener whichever room it was registered for.
        chatroomListener?.let { (oldMuc, oldListener) -> oldMuc.removeUserStatusListener(oldListener) }
        chatroomListener = null
    }

    private fun presenceNick(requested: String): String {
        val localPart = jid.substringBefore("@")
        // A blank nick, or one equal to our own localpart ignoring case, is replaced by
        // XmppAddresses.mucNick(jid, resource); for example, "ALICE" for alice@x. Any other nick
        // is used as given.
        return if (requested.isBlank() || requested.equals(localPart, ignoreCase = true)) {
            XmppAddresses.mucNick(jid, resource)
        } else {
            requested
        }
    }

    private fun enterRoom(muc: MultiUserChat, nick: String) {
        // Joining with requestNoHistory keeps the room from replaying old messages into live
        // delivery.
        if (muc.isJoined) return
        val config = muc.getEnterConfigurationBuilder(Resourcepart.from(nick)).requestNoHistory().build()
        muc.join(config)
    }

    /**
     * Holds the latest session and shared helpers. MILLIS_INSTANT always prints three fraction
     * digits, so midnight is written 00:00:00.000Z, whereas Instant.toString would print
     * 00:00:00Z.
     */
    companion object {
        private const val TAG = "QilinXmpp"
        /** ISO instants that always carry milliseconds, so archive stamps compare as strings with the server's. */
        private val MILLIS_INSTANT = DateTimeFormatterBuilder().appendInstant(3).toFormatter()
        const val NOTICE_NS = "urn:qilin:im:notice"

        /** The most recently built session, for callers that hold no session of their own. */
        @Volatile
        private var latest: XmppSession? = null

        /** The process-wide current session, or null before the first login. */
        fun current(): XmppSession? = latest

        fun isDevPlainHost(host: String): Boolean = host in setOf("127.0.0.1", "localhost", "10.0.2.2")

        /**
         * True when the message carries any delay information, found either through
         * DelayInformation.from or among the extensions. handleMessage drops such groupchat
         * messages.
         */
        fun isMucHistory(message: Message): Boolean = listOf(
            DelayInformation.from(message),
        ).any { it != null } || message.extensions.any { it is DelayInformation }
    }
}
