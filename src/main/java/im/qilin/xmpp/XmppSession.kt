package im.qilin.xmpp

import android.util.Log
import im.qilin.xmpp.XmppSession.Companion.isDevPlainHost
import java.io.File
import java.time.Instant
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.PresenceBuilder
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smackx.carbons.CarbonManager
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.UserStatusListener

/**
 * Wraps a Smack connection: login, presence and the inbound event flows.
 */
class XmppSession(
    val jid: String,
    private val password: String,
    private val host: String = "api.chat.example",
    private val port: Int = 5222,
    private val domain: String = "im.localhost",
    private val websocketUrl: String = "wss://web.chat.example/websocket",
    private val resource: String = "android",
    /** Optional presence book, marked available once connected. */
    private val presence: PresenceBook? = null,
) {
    private var chatroomListener: Pair<MultiUserChat, UserStatusListener>? = null
    private var watchdogJob: Job? = null

    val inbox: MutableList<ChatMessage> = mutableListOf()
    // Session-lifetime scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Single connect at a time, guarded by connectMutex.
    private val connectionRef = AtomicReference<XMPPConnection?>(null)
    private val connectMutex = Mutex()

    // Time of the last inbound traffic, used by the watchdog.
    private val lastInboundAt = AtomicLong(0L)
    private val _status = MutableStateFlow<XmppStatus>(XmppStatus.Idle)
    val status: StateFlow<XmppStatus> = _status.asStateFlow()

    // Incoming messages broadcast to the UI.
    private val _incoming = MutableSharedFlow<IncomingChat>(replay = 0, extraBufferCapacity = 64)
    val incoming: SharedFlow<IncomingChat> = _incoming.asSharedFlow()

    private val _receipts = MutableSharedFlow<IncomingReceipt>(replay = 0, extraBufferCapacity = 64)
    val receipts: SharedFlow<IncomingReceipt> = _receipts.asSharedFlow()

    private val _channelNotices = MutableSharedFlow<ChannelNotice>(replay = 0, extraBufferCapacity = 64)
    val channelNotices: SharedFlow<ChannelNotice> = _channelNotices.asSharedFlow()

    // Live membership changes in channels.
    private val _memberships = MutableSharedFlow<MembershipNotice>(replay = 0, extraBufferCapacity = 16)
    val memberships: SharedFlow<MembershipNotice> = _memberships.asSharedFlow()

    private val _roomProfiles = MutableSharedFlow<RoomProfileNotice>(replay = 0, extraBufferCapacity = 16)
    val roomProfiles: SharedFlow<RoomProfileNotice> = _roomProfiles.asSharedFlow()

    private val _selfClears = MutableSharedFlow<SelfClearNotice>(replay = 0, extraBufferCapacity = 8)
    val selfClears: SharedFlow<SelfClearNotice> = _selfClears.asSharedFlow()

    // Emitted once the session is online.
    private val _bootstrap = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val bootstrap: SharedFlow<Unit> = _bootstrap.asSharedFlow()

    private val _chatStates = MutableSharedFlow<IncomingChatState>(replay = 0, extraBufferCapacity = 32)
    val chatStates: SharedFlow<IncomingChatState> = _chatStates.asSharedFlow()

    private val _friendSignals = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 8)
    val friendSignals: SharedFlow<String> = _friendSignals.asSharedFlow()

    // Last-seen request times, kept in memory only.
    private val lastSeenAsked = ConcurrentHashMap<String, Long>()
    private val liveIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
    private val destroyedChatrooms: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    fun connection(): XMPPConnection? = connectionRef.get()

    fun mucJoin(room: String, nick: String): String = "$room/$nick"

    fun retract(originId: String, scope: String): String {
        return "<message><apply-to id=\"$originId\"><retract xmlns=\"urn:xmpp:message-retract:1\"/></apply-to><scope>$scope</scope></message>"
    }

    fun pushBody(title: String): String {
        return "$title 发来消息"
    }

    /**
     * connectMutex makes concurrent connect() calls queue, so two attempts never tear down or
     * replace each other's connection.
     */
    suspend fun connect(): Result<Unit> = connectMutex.withLock { connectBody() }

    private suspend fun connectBody(): Result<Unit> = withContext(Dispatchers.IO) {
        // Fails before status moves to Connecting, so a missing credential shows as Error without
        // any network work.
        if (password.isBlank() || jid.isBlank()) {
            _status.value = XmppStatus.Error
            return@withContext Result.failure(IllegalStateException("missing jid/password"))
        }
        // Stops the previous connection's watchdog, so it cannot act while that connection is
        // replaced.
        watchdogJob?.cancel()
        _status.value = XmppStatus.Connecting
        // Inbound subscription requests are never auto-accepted.
        runCatching { Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual) }
        // WebSocket is used only when a URL is set and the host is not a dev plain host; otherwise
        // plain TCP on host:port.
        val useWebsocket = websocketUrl.isNotBlank() && !isDevPlainHost(host)
        diag("connect start jid=$jid host=$host port=$port domain=$domain ws=${websocketUrl.ifBlank { "-" }} mode=${if (useWebsocket) "websocket" else "tcp"}")
        runCatching {
            // Drops any earlier connection first, so at most one connection is live per session.
            disconnectInternal()
            val localpart = jid.substringBefore("@").ifBlank { jid }
            val conn = if (useWebsocket) openWebSocket(localpart) else openTcp(localpart)
            // Published before listeners are added, so the identity check in authenticated()
            // matches this connection.
            connectionRef.set(conn)
            if (conn is AbstractXMPPConnection) {
                runCatching { ReconnectionManager.getInstanceFor(conn).enableAutomaticReconnection() }
            }
            installListeners(conn)
            conn.addConnectionListener(object : org.jivesoftware.smack.ConnectionListener {
                override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
                    // A stale connection that re-authenticates does not refresh the inbound
                    // timestamp.
                    if (connection === connectionRef.get()) touchInbound()
                }
            })
            runCatching { Roster.getInstanceFor(conn).setSubscriptionMode(Roster.SubscriptionMode.manual) }
            runCatching { CarbonManager.getInstanceFor(conn).enableCarbons() }
            // Available presence goes out before status turns Online, so observers of Online see
            // the account already announced.
            val pres = PresenceBuilder.buildPresence().ofType(Presence.Type.available).build()
            conn.sendStanza(pres)
            presence?.markAvailable(jid + "/" + resource)
            schedulePresenceSweep(conn)
            // Refreshed just before the watchdog starts, so it measures from now rather than from
            // an older timestamp.
            touchInbound()
            _status.value = XmppStatus.Online
            // With replay 0, only collectors already subscribed get this signal; later subscribers
            // miss it.
            _bootstrap.tryEmit(Unit)
            startWatchdog(conn)
            diag("connect online mode=${if (useWebsocket) "websocket" else "tcp"}")
            // Makes the block yield Unit, so the result is Result<Unit>.
            Unit
        }.onFailure { e ->
            diag("connect failed mode=${if (useWebsocket) "websocket" else "tcp"}: ${e.javaClass.simpleName}: ${e.message}")
            Log.e(TAG, "connect failed", e)
            _status.value = XmppStatus.Error
            // Closes whatever was partly opened, so a failed attempt leaves no half-set-up
            // connection.
            disconnectInternal()
        }
    }

    // Logs a diagnostic line and appends it to the on-device debug log, if the files dir exists.
    internal fun diag(line: String) {
        Log.e(TAG, line)
        // Any file error is swallowed, so diag never throws into connect().
        runCatching {
            // The first existing directory is used; if neither exists, the line goes to logcat
            // only.
            val dir = listOf(File("/data/user/0/im.qilin.app/files"), File("/data/data/im.qilin.app/files"))
                .firstOrNull { it.isDirectory } ?: return@runCatching
            File(dir, "qilin-xmpp-debug.log").appendText(Instant.now().toString() + "\t" + line + "\n")
        }
    }

    companion object {
        private const val TAG = "QilinXmpp"
        const val NOTICE_NS = "urn:qilin:im:notice"
    }
}
