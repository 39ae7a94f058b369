// Small working replacement of Qilin's REST server for local runs and tests: in-memory state and crypto helpers.
package qilin.stub

import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

const val DOMAIN = "im.localhost"
const val CONF = "conference.$DOMAIN"
const val ROOMS = "chatrooms.$DOMAIN"

/** Media kind of a mime type: image, video, audio or file. */
fun kindOf(mime: String) = mime.substringBefore('/').takeIf { it in setOf("image", "video", "audio") } ?: "file"

class User(val id: Long, var email: String, var pwHash: String, var displayName: String) {
    var publicId = ""; var bio = ""; var birthday = ""; var avatar = ""
    var ticket = Crypto.token(16)
    var planKey = "free"; var planEnd = 0L
    var suspended = false; var profileIncomplete = false
    var autoAccept = false; var inactiveDays = 180
    var totpSecret: String? = null; var pendingSecret: String? = null; var pendingAt = 0L
    val backupHashes = mutableSetOf<String>()
    val trustedDevices = mutableSetOf<String>()
    var pendingTotpDevice = ""; var pendingTotpUntil = 0L
    val createdAt = now()
    var systemReadAt = 0L
    val jid get() = "u$id@$DOMAIN"
    val vip get() = planKey != "free" && planEnd > now()
    fun plan() = if (vip) planKey else "free"
    fun brief() = obj("id" to id, "jid" to jid, "displayName" to displayName, "avatar" to avatar,
        "publicId" to publicId, "planKey" to plan(), "suspended" to suspended)
}

class Session(val sid: String, val token: String, val userId: Long, val deviceId: String, var label: String, var ip: String) {
    val createdAt = now(); var lastSeenAt = now()
    fun json(current: Boolean) = obj("sid" to sid, "label" to label, "createdAt" to iso(createdAt),
        "lastSeenAt" to iso(lastSeenAt), "ip" to ip, "current" to current)
}

class Otp(val code: String, val expiresAt: Long) { var attempts = 0 }

class FriendReq(val id: Long, val from: Long, val to: Long, val message: String) { var status = "pending"; val at = now() }

class Group(val key: String, var title: String, var isPublic: Boolean, val ownerId: Long, val numId: Long) {
    var publicId = ""; var about = ""; var avatar = ""; var membersCanInvite = true; var muteAll = false
    val members = LinkedHashSet<Long>(); val admins = mutableSetOf<Long>()
    val mutes = HashMap<Long, Long>(); val invites = HashMap<String, Long>()
    var pin: JSONObject? = null
    val jid get() = "$key@$CONF"
    fun canManage(u: Long) = u == ownerId || u in admins
}

class Post(val id: String, val authorId: Long, var body: String, var media: Any?, val seq: Long) {
    val createdAt = now(); var deleted = false; val viewers = mutableSetOf<Long>()
    val comments = mutableListOf<JSONObject>()
}

class Channel(val id: String, var title: String, var visibility: String, val ownerId: Long, val numId: Long) {
    var username = ""; var about = ""; var avatar = ""; var commentsEnabled = true; var membersCanInvite = true
    var system = false; var locked = false
    val subscribers = LinkedHashSet<Long>(); val admins = mutableSetOf<Long>()
    val posts = mutableListOf<Post>(); val invites = HashMap<String, Long>()
    val readAt = HashMap<Long, Long>()
    fun canManage(u: Long) = u == ownerId || u in admins
}

class Chatroom(val id: String, var title: String, val ownerId: Long, val numId: Long) {
    var publicId = ""; var topic = ""; var about = ""; var avatar = ""; var historyClearedAt = ""
    val admins = mutableSetOf<Long>(); val mutes = HashMap<Long, Long>()
    val jid get() = "$id@$ROOMS"
}

class HistoryEntry(val originId: String, val conv: String, val senderId: Long, var body: String, val encrypted: Boolean,
                   val notice: Boolean, val objectId: String) {
    val createdAt = now()
    val hiddenFor = mutableSetOf<Long>()
}

class Policy { var hours = 0; var clearedAt = "" }

class StoredObject(val id: String, val ownerId: Long, val size: Long, val mime: String, val name: String, val role: String,
                   val visibility: String, val pool: String, val parentId: String, val conv: String, val durationMs: Long) {
    var bytes: ByteArray? = null; var thumbId = ""; val createdAt = now()
}

class Order(val id: String, val userId: Long, val planKey: String, val months: Int, val amountUsdCents: Int,
            val payCurrency: String, val payAmount: String, val mock: Boolean = false) {
    var status = "waiting"; var actuallyPaid = "0"; val createdAt = now(); val expireAt = now() + 3600_000
    fun json() = obj("id" to id, "orderId" to id, "planKey" to planKey, "months" to months, "amountUsdCents" to amountUsdCents,
        "payCurrency" to payCurrency, "payAmount" to payAmount, "payAddress" to "qilin-local-billing:$id", "payExtra" to "",
        "status" to status, "providerStatus" to status, "expireAt" to iso(expireAt), "createdAt" to iso(createdAt),
        "actuallyPaid" to actuallyPaid, "invoiceUrl" to "${Store.baseUrl}/v1/vip/orders/$id", "mock" to mock)
}

class Plan(val key: String, val title: String, val cents: Int, val quota: Long, val strangerDaily: Int, val game: Boolean) {
    fun json() = obj("planKey" to key, "title" to title, "priceUsdCentsPerMonth" to cents, "allowedMonths" to arr(listOf(1, 3, 6, 12)),
        "quotaBytes" to quota, "strangerDaily" to strangerDaily, "canCreateGameGroup" to game, "vpnTier" to "vip")
}

object Store {
    var baseUrl = ""; var testSecret = ""
    /** Dev billing: new orders are marked mock (the app then offers its simulate button); only a test's call sets it. */
    var mockOrders = false
    private var seq = 10000L
    fun nextId() = ++seq
    val users = LinkedHashMap<Long, User>()
    val sessions = LinkedHashMap<String, Session>()
    val otps = HashMap<String, Otp>()
    val friends = HashMap<Long, LinkedHashSet<Long>>()
    val requests = LinkedHashMap<Long, FriendReq>()
    val blocks = HashMap<Long, LinkedHashSet<Long>>()
    val groups = LinkedHashMap<String, Group>()
    val channels = LinkedHashMap<String, Channel>()
    val chatrooms = LinkedHashMap<String, Chatroom>()
    val history = mutableListOf<HistoryEntry>()
    val policies = HashMap<String, Policy>()
    val selfCleared = HashMap<String, String>()
    val objects = LinkedHashMap<String, StoredObject>()
    val keys = HashMap<Long, LinkedHashMap<String, String>>()
    val pushTokens = HashMap<String, JSONObject>()
    val systemMessages = mutableListOf<JSONObject>()
    val orders = LinkedHashMap<String, Order>()
    val reports = mutableListOf<JSONObject>()
    val feedback = mutableListOf<JSONObject>()
    val openTokens = HashMap<Long, String>()
    val proxyNodes = mutableListOf<JSONObject>()
    var appUpdate: JSONObject? = null
    val plans = listOf(
        Plan("platinum", "白金会员", 499, 20L shl 30, 50, false),
        Plan("diamond", "钻石会员", 999, 100L shl 30, 200, true))
    const val FREE_QUOTA = 1L shl 30

    fun seed() {
        systemMessages += obj("id" to "sys-1", "author" to "Qilin", "body" to "欢迎使用麒麟。", "createdAt" to iso())
    }

    fun userByJid(jid: String): User? =
        Regex("^u(\\d+)(@.*)?$").find(jid.substringBefore('/'))?.let { users[it.groupValues[1].toLong()] }

    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), true) }

    fun user(id: Long) = users[id] ?: fail(404, "not-found")

    fun areFriends(a: Long, b: Long) = friends[a]?.contains(b) == true

    fun blocked(by: Long, who: Long) = blocks[by]?.contains(who) == true

    /** Whether a public handle is used by anything other than [self]. */
    fun handleTaken(h: String, self: Any?): Boolean = h.isNotEmpty() && (
        users.values.any { it !== self && it.publicId.equals(h, true) } ||
            groups.values.any { it !== self && it.publicId.equals(h, true) } ||
            channels.values.any { it !== self && it.username.equals(h, true) } ||
            chatrooms.values.any { it !== self && it.publicId.equals(h, true) })

    /** Canonical conversation key: `chat-<min>-<max>` for 1:1, the room JID for groups/chatrooms, the id for channels. */
    fun conv(me: Long, peer: String): String {
        val p = peer.trim()
        if (p.startsWith("chat-")) return p
        if (p.startsWith("group-")) return "${p.removePrefix("group-").substringBefore('@')}@$CONF"
        if (p.contains("@conference.") || p.contains("@chatrooms.")) return p.substringBefore('/')
        if (p.startsWith("channel")) return p
        userByJid(p)?.let { return "chat-${minOf(me, it.id)}-${maxOf(me, it.id)}" }
        return groups[p]?.jid ?: p
    }
}

object Crypto {
    private val rnd = SecureRandom()
    fun bytes(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }
    fun token(n: Int = 24) = bytes(n).joinToString("") { "%02x".format(it) }
    fun digits(n: Int) = (1..n).joinToString("") { rnd.nextInt(10).toString() }

    fun hashPassword(pw: String, salt: ByteArray = bytes(16), iter: Int = 60000): String {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(pw.toCharArray(), salt, iter, 256)).encoded
        val b64 = Base64.getEncoder()
        return "pbkdf2-sha256$$iter$${b64.encodeToString(salt)}$${b64.encodeToString(key)}"
    }

    fun checkPassword(pw: String, stored: String): Boolean {
        val parts = stored.split('$')
        if (parts.size != 4) return false
        val again = hashPassword(pw, Base64.getDecoder().decode(parts[2]), parts[1].toInt())
        return java.security.MessageDigest.isEqual(again.toByteArray(), stored.toByteArray())
    }

    fun sha256(s: String) = java.security.MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun base32(data: ByteArray): String {
        val sb = StringBuilder(); var buf = 0; var bits = 0
        for (b in data) {
            buf = (buf shl 8) or (b.toInt() and 0xff); bits += 8
            while (bits >= 5) { sb.append(B32[(buf shr (bits - 5)) and 31]); bits -= 5 }
        }
        if (bits > 0) sb.append(B32[(buf shl (5 - bits)) and 31])
        return sb.toString()
    }

    fun unbase32(s: String): ByteArray {
        val out = java.io.ByteArrayOutputStream(); var buf = 0; var bits = 0
        for (c in s.uppercase().filter { it != '=' && it != ' ' }) {
            buf = (buf shl 5) or B32.indexOf(c).also { require(it >= 0) }; bits += 5
            if (bits >= 8) { out.write((buf shr (bits - 8)) and 0xff); bits -= 8 }
        }
        return out.toByteArray()
    }

    /** RFC 6238 TOTP (HMAC-SHA1, 30 s steps, 6 digits) for time step [step]. */
    fun totp(secret: String, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(unbase32(secret), "HmacSHA1")) }
        val h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array())
        val o = h[h.size - 1].toInt() and 0xf
        val v = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return "%06d".format(v % 1_000_000)
    }

    /** Accepts the code of the current step or one step either side (clock drift). */
    fun checkTotp(secret: String?, code: String): Boolean {
        if (secret == null || !code.matches(Regex("\\d{6}"))) return false
        val step = now() / 30_000
        return (-1..1).any { totp(secret, step + it) == code }
    }

    fun backupCodes(): List<String> {
        val a = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..10).map { (1..8).map { a[rnd.nextInt(a.length)] }.joinToString("").let { "${it.take(4)}-${it.drop(4)}" } }
    }
}
