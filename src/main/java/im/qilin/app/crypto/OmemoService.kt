/*
 * Manages this device's OMEMO key pair and gathers contacts' public device keys so that outgoing
 * chat payloads can be encrypted for every device of the peer and of the own account.
 * encryptPayload asks devicesForSend for both accounts in parallel on fetchPool; devicesForSend
 * answers from bundleCache or falls back to fetchAndCache, which tries the HTTP key API first and
 * PEP only when that yields nothing. publish pushes the own bundle to both sources and drops the
 * own cache entry so the next send re-reads it. The shared state is the lazily loaded own device,
 * the per-JID cache and the set of in-flight refreshes, all touched from caller and pool threads.
 */
package im.qilin.app.crypto

import android.util.Log
import im.qilin.app.data.ApiClient
import im.qilin.app.data.SessionStore
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smackx.pubsub.PayloadItem
import org.jivesoftware.smackx.pubsub.PubSubManager
import org.jivesoftware.smackx.pubsub.SimplePayload
import org.json.JSONArray
import org.json.JSONObject
import org.jxmpp.jid.impl.JidCreate

/** Publishes and fetches OMEMO key bundles via the HTTP key API and PEP. */
class OmemoService(
    private val store: SessionStore,
    private val deviceStore: OmemoDeviceStore,
    private val api: () -> ApiClient,
) {
    /**
     * Volatile so a device loaded on a pool thread is visible to callers on other threads; null
     * means not loaded yet or no session.
     */
    @Volatile
    private var own: QilinOmemo.Device? = null

    /**
     * Snapshot of one JID's devices with the wall-clock millis at which the fetch started,
     * compared against BUNDLE_CACHE_MS.
     */
    private data class BundleCache(val at: Long, val devices: List<QilinOmemo.Device>)

    private val bundleCache = ConcurrentHashMap<String, BundleCache>()
    /**
     * Bare JIDs whose background refresh is queued or running, so repeated warm or send calls
     * start at most one refresh per JID.
     */
    private val refreshing = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * Daemon threads so pending key fetches never keep the process alive; the cached pool grows
     * with concurrent fetches.
     */
    private val fetchPool: ExecutorService =
        Executors.newCachedThreadPool { r -> Thread(r, "qilin-omemo-keys").apply { isDaemon = true } }

    fun ownDevice(): QilinOmemo.Device? {
        own?.let { return it }
        // Without a logged-in session there is no device and nothing is cached, so a later call
        // retries.
        val jid = store.session?.jid ?: return null
        return deviceStore.loadOrCreate(jid).also { own = it }
    }

    fun onAccountChanged() {
        // Cleared first so that after a logout the previous account's device is never returned.
        own = null
        val jid = store.session?.jid ?: return
        own = deviceStore.loadOrCreate(jid)
    }

    fun displayBody(raw: String): String = QilinOmemo.tryDecodeDisplay(raw, ownDevice())

    fun encryptChatBody(peerBare: String, plaintext: String, connection: XMPPConnection?): String =
        encryptPayload(peerBare, QilinOmemo.textPayloadJson(plaintext), connection)

    fun encryptPayload(peerBare: String, payloadJson: String, connection: XMPPConnection?): String {
        // Own device IDs come from the same session, so the own account's other devices get a copy
        // of every message too.
        val session = store.session ?: throw IllegalStateException("未登录")
        val me = ownDevice() ?: throw IllegalStateException("本机加密设备未就绪")
        // Here peer holds the own bare JID, not the contact's.
        val peer = bare(session.jid)
        val target = bare(peerBare)
        if (target.isBlank()) throw IllegalArgumentException("缺少对方地址")
        // Comparison is on bare, lowercased forms, e.g. "Me@Host/phone" against "me@host" is
        // rejected.
        if (target.equals(peer, ignoreCase = true)) throw IllegalArgumentException("不能和自己聊天")
        val targetFuture = CompletableFuture.supplyAsync({ devicesForSend(target, connection) }, fetchPool)
        val ownFuture = CompletableFuture.supplyAsync({ devicesForSend(peer, connection) }, fetchPool)
        // Blocks the caller until the peer lookup finishes; a cold cache can mean an HTTP request
        // plus a PEP query capped at PEP_REPLY_MS.
        val peerDevices = targetFuture.get()
        if (peerDevices.isEmpty()) throw IllegalStateException("对方还没有加密设备，消息没有发出")
        val otherOwnDevices = ownFuture.get()
        // Keyed by deviceId so a device listed for both accounts is encrypted once; peer entries
        // are inserted last and overwrite own ones with the same ID.
        val bundles = LinkedHashMap<String, QilinOmemo.Device>()
        otherOwnDevices.forEach { d ->
            if (d.deviceId != me.deviceId && d.publicKey.isNotBlank()) bundles[d.deviceId] = d
        }
        peerDevices.forEach { d ->
            if (d.publicKey.isNotBlank()) bundles[d.deviceId] = d
        }
        val msg = QilinOmemo.encryptMessage(me, bundles.values.toList(), payloadJson)
        return QilinOmemo.encodeWire(msg)
    }

    fun exportBackup(password: String): String {
        val me = ownDevice() ?: throw IllegalStateException("本机还没有密钥")
        return QilinOmemo.keyBackupToJson(QilinOmemo.backupDevice(me, password))
    }

    fun importBackup(json: String, password: String, connection: XMPPConnection?) {
        val kb = QilinOmemo.keyBackupFromJson(json)
        // Restoring runs before the session check, so a wrong password or malformed backup fails
        // before any login state matters.
        val restored = QilinOmemo.restoreDevice(kb, password)
        val jid = store.session?.jid ?: throw IllegalStateException("未登录")
        // The adopted device replaces the cached own device so that later sends use the restored
        // key.
        own = deviceStore.adopt(jid, restored)
        if (connection != null) publish(connection)
    }

    /** Publishes the own bundle to PEP, then to the HTTP key API; failures are only logged. */
    fun publish(connection: XMPPConnection) {
        // Silently does nothing when logged out or the device is not ready.
        val session = store.session ?: return
        val me = ownDevice() ?: return
        runCatching {
            val pep = PubSubManager.getInstanceFor(connection, JidCreate.bareFrom(session.jid))
            val node = pep.getOrCreateLeafNode(BUNDLE_NODE)
            // The device ID doubles as the PEP item ID, which fetchPep falls back to when the
            // device attribute is missing.
            val payload = """<bundle xmlns="$OMEMO_NS" device="${xmlAttr(me.deviceId)}" public="${xmlAttr(me.publicKey)}"/>"""
            node.publish(PayloadItem(me.deviceId, SimplePayload(payload)))
            diag("omemo PEP published device=${me.deviceId}")
        }.onFailure { diag("omemo PEP publish failed: ${it.javaClass.simpleName}: ${it.message}") }
        runCatching {
            val body = JSONObject()
                .put("deviceId", me.deviceId)
                .put("publicKey", me.publicKey)
                .toString()
            val response = api().request("POST", "/v1/keys", body, session.token)
            diag("omemo keys POST status=${response.status} device=${me.deviceId}")
        }.onFailure { diag("omemo keys POST failed: ${it.message}") }
        // Runs even if both publishes failed; it forces the next send to re-fetch the own
        // account's device list.
        bundleCache.remove(bare(session.jid))
    }

    fun warm(peerBare: String, connection: XMPPConnection?) {
        val target = bare(peerBare)
        if (target.isBlank()) return
        val cached = bundleCache[target]
        // Fresh, non-empty entries need no work; missing, empty or older-than-45-second entries
        // trigger a non-blocking refresh.
        if (cached != null && cached.devices.isNotEmpty() && System.currentTimeMillis() - cached.at < BUNDLE_CACHE_MS) {
            return
        }
        refreshSoon(target, connection)
    }

    /** Returns cached bundles immediately, refreshing stale ones in the background; otherwise fetches synchronously. */
    fun devicesForSend(peerBare: String, connection: XMPPConnection?): List<QilinOmemo.Device> {
        val target = bare(peerBare)
        val cached = bundleCache[target]
        if (cached != null && cached.devices.isNotEmpty()) {
            // A stale list is still returned at once, so a send is never delayed by a cached peer;
            // the refresh only affects later sends.
            if (System.currentTimeMillis() - cached.at >= BUNDLE_CACHE_MS) refreshSoon(target, connection)
            return cached.devices
        }
        return fetchAndCache(target, connection)
    }

    fun bundles(peerBare: String, connection: XMPPConnection?): List<QilinOmemo.Device> =
        devicesForSend(peerBare, connection)

    private fun refreshSoon(peer: String, connection: XMPPConnection?) {
        // add returns false when a refresh for this JID is already pending.
        if (!refreshing.add(peer)) return
        fetchPool.execute {
            try {
                fetchAndCache(peer, connection)
            } finally {
                // In finally so a failing fetch does not block future refreshes of the same JID.
                refreshing.remove(peer)
            }
        }
    }

    private fun fetchAndCache(peer: String, connection: XMPPConnection?): List<QilinOmemo.Device> {
        // Taken before the network calls, so the entry's age includes fetch time.
        val now = System.currentTimeMillis()
        var devices = fetchApiKeys(peer)
        if (devices.isEmpty()) {
            devices = fetchPep(peer, connection)
        }
        // Empty results are never cached, so a peer without keys is looked up again on every send.
        if (devices.isNotEmpty()) bundleCache[peer] = BundleCache(now, devices)
        return devices
    }

    private fun fetchApiKeys(peer: String): List<QilinOmemo.Device> {
        val session = store.session ?: return emptyList()
        return runCatching {
            val encoded = URLEncoder.encode(peer, StandardCharsets.UTF_8.name())
            val response = api().request("GET", "/v1/keys?jid=$encoded", null, session.token)
            // Inside the inline runCatching block this returns straight from fetchApiKeys, so a
            // non-OK status yields an empty list without logging.
            if (!response.ok) return emptyList()
            val keys = JSONObject(response.body).optJSONArray("keys") ?: JSONArray()
            buildList(keys.length()) {
                for (i in 0 until keys.length()) {
                    val j = keys.optJSONObject(i) ?: continue
                    val deviceId = j.optString("deviceId").trim()
                    val publicKey = j.optString("publicKey").trim()
                    // Entries missing either field are dropped rather than failing the whole list.
                    if (deviceId.isBlank() || publicKey.isBlank()) continue
                    add(QilinOmemo.Device(deviceId, publicKey, ""))
                }
            }
        }.getOrElse { e ->
            diag("omemo keys GET failed peer=$peer: ${e.message}")
            emptyList()
        }
    }

    /**
     * Serialises PEP queries because they temporarily change the reply timeout of a shared
     * connection.
     */
    @Synchronized
    private fun fetchPep(peer: String, connection: XMPPConnection?): List<QilinOmemo.Device> {
        if (connection == null) return emptyList()
        // Cap the wait for the PEP reply; the previous timeout is restored afterwards.
        val conn = connection as? AbstractXMPPConnection
        val oldTimeout = conn?.replyTimeout
        if (conn != null && oldTimeout != null) conn.replyTimeout = PEP_REPLY_MS
        return try {
            val pep = PubSubManager.getInstanceFor(connection, JidCreate.bareFrom(peer))
            val node = pep.getLeafNode(BUNDLE_NODE)
            node.getItems<org.jivesoftware.smackx.pubsub.Item>().mapNotNull { item ->
                val itemId = item.id?.takeIf { it.isNotBlank() } ?: ""
                // The bundle XML is taken from a simple payload when possible, otherwise from the
                // item's string or XML form, then scanned for attributes.
                val xml = when (item) {
                    is PayloadItem<*> -> {
                        when (val payload = item.payload) {
                            is SimplePayload -> payload.toXML(XmlEnvironment.EMPTY).toString()
                            else -> payload?.toString().orEmpty()
                        }
                    }
                    else -> item.toXML(XmlEnvironment.EMPTY).toString()
                }
                val attrs = parseBundleAttrs(xml)
                // A bundle without a device attribute takes the item ID, e.g. item "42" with only
                // public="k" gives device "42".
                val deviceId = attrs.first.ifBlank { itemId }
                val publicKey = attrs.second
                if (deviceId.isBlank() || publicKey.isBlank()) null
                else QilinOmemo.Device(deviceId, publicKey, "")
            }
        } catch (e: Throwable) {
            diag("omemo PEP get failed peer=$peer: ${e.message}")
            emptyList()
        } finally {
            // Restored on success and failure alike so other requests on this connection keep
            // their usual timeout.
            if (conn != null && oldTimeout != null) conn.replyTimeout = oldTimeout
        }
    }

    companion object {
        private const val TAG = "QilinOmemo"
        const val BUNDLE_NODE = "urn:qilin:omemo:bundle"
        const val OMEMO_NS = "urn:qilin:omemo:0"

        private const val BUNDLE_CACHE_MS = 45_000L
        private const val PEP_REPLY_MS = 1_500L

        private fun bare(jid: String) = jid.trim().substringBefore("/").lowercase()

        /**
         * The ampersand is escaped first; otherwise the ampersands of the entities added
         * afterwards would be escaped again.
         */
        private fun xmlAttr(value: String) = value
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")

        private fun parseBundleAttr(xml: String, name: String): String {
            // The word boundary keeps "device" from matching inside a longer name such as
            // "subdevice"; only the first match counts and entities are not unescaped.
            val regex = Regex("""\b$name\s*=\s*"([^"]*)"""")
            return regex.find(xml)?.groupValues?.getOrNull(1).orEmpty()
        }

        private fun parseBundleAttrs(xml: String): Pair<String, String> =
            parseBundleAttr(xml, "device") to parseBundleAttr(xml, "public")

        /**
         * Logged at error level and also appended, tab-separated with a timestamp, to a file in
         * the first app files directory that exists; any file error is ignored.
         */
        private fun diag(line: String) {
            Log.e(TAG, line)
            runCatching {
                val dir = listOf(
                    File("/data/user/0/im.qilin.app/files"),
                    File("/data/data/im.qilin.app/files"),
                ).firstOrNull { it.isDirectory } ?: return
                File(dir, "qilin-xmpp-debug.log").appendText(
                    "${Instant.now()}\t$line\n",
                )
            }
        }
    }
}
