// Small working replacement of Qilin's REST server for local runs and tests: storage, VIP billing, proxy, reports, config, links.
package qilin.stub

import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import javax.imageio.ImageIO

private val payCurrencies = setOf("usdterc20", "usdttrc20")

private fun quotaOf(u: User) = if (u.vip) Store.plans.first { it.key == u.planKey }.quota else Store.FREE_QUOTA

private fun usedBy(u: User, pool: String) = Store.objects.values.filter { it.ownerId == u.id && it.pool == pool }.sumOf { it.size }

private fun newObject(me: User, size: Long, mime: String, name: String, role: String, visibility: String, parent: String, conv: String,
                      durationMs: Long): StoredObject {
    val pool = when { conv.endsWith("@$ROOMS") -> "chatroom"; conv == "saved" -> "saved"; me.vip -> "paid"; else -> "free" }
    if (pool != "chatroom" && usedBy(me, pool) + size > quotaOf(me)) fail(413, "quota", "配额不足")
    val o = StoredObject("o" + Crypto.token(12), me.id, size, mime, name, role, visibility, pool, parent, conv, durationMs)
    Store.objects[o.id] = o
    return o
}

private fun urlOf(o: StoredObject) = "${Store.baseUrl}/v1/storage/objects/${o.id}/bytes"

/** Scales an image down to at most 320 px on its longer side, as JPEG. */
private fun thumbnail(data: ByteArray): ByteArray? {
    val img = ImageIO.read(data.inputStream()) ?: return null
    val scale = minOf(1.0, 320.0 / maxOf(img.width, img.height))
    val w = maxOf(1, (img.width * scale).toInt()); val h = maxOf(1, (img.height * scale).toInt())
    val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    out.createGraphics().apply { drawImage(img.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
}

private fun requireTestSecret(c: Call) {
    val given = c.ex.requestHeaders.getFirst("X-Test-Secret").orEmpty()
    if (Store.testSecret.isEmpty() || !java.security.MessageDigest.isEqual(given.toByteArray(), Store.testSecret.toByteArray())) fail(404, "not-found")
}

private fun activate(o: Order) {
    val u = Store.user(o.userId)
    val from = if (u.vip && u.planKey == o.planKey) u.planEnd else now()
    u.planKey = o.planKey; u.planEnd = from + o.months * 30L * 86_400_000
    o.status = "paid"; o.actuallyPaid = o.payAmount
}

private fun routeTarget(me: Long, ref: String): JSONObject {
    val num = ref.toLongOrNull()
    Store.users.values.firstOrNull { it.id == num || (ref.isNotEmpty() && it.publicId.equals(ref, true)) }?.let {
        return obj("kind" to "chat", "id" to it.jid, "jid" to it.jid, "title" to it.displayName, "publicId" to it.publicId, "numId" to it.id)
    }
    Store.groups.values.firstOrNull { it.numId == num || (ref.isNotEmpty() && it.publicId.equals(ref, true)) }?.let {
        if (!it.isPublic && me !in it.members) fail(403, "forbidden", "私有群")
        return groupCard(it, me).put("kind", "group").put("id", it.jid)
    }
    Store.channels.values.firstOrNull { it.numId == num || (ref.isNotEmpty() && it.username.equals(ref, true)) }?.let {
        if (it.visibility == "private" && me !in it.subscribers) fail(403, "forbidden", "私有频道")
        return obj("kind" to "channel", "id" to it.id, "title" to it.title, "public" to (it.visibility == "public"), "joined" to (me in it.subscribers),
            "publicId" to it.username, "numId" to it.numId, "subscriberCount" to it.subscribers.size)
    }
    Store.chatrooms.values.firstOrNull { it.numId == num || (ref.isNotEmpty() && it.publicId.equals(ref, true)) }?.let { return chatroomJson(it, me) }
    fail(404, "not-found", "链接无效")
}

/** Reads a web page's title and Open Graph fields (HTTP(S) only, 5 s, first 256 KiB). */
private fun unfurlWeb(url: String): JSONObject {
    val u = runCatching { URI(url).toURL() }.getOrNull()
    if (u == null || u.protocol !in setOf("http", "https") || u.host.isNullOrEmpty()) fail(400, "bad-url", "链接无效")
    // Pages are fetched only from hosts listed in QILIN_UNFURL_HOSTS (default: loopback); others get a card from the URL alone.
    val allowed = (System.getenv("QILIN_UNFURL_HOSTS") ?: "127.0.0.1,localhost").split(',').map { it.trim() }
    if (u.host !in allowed) return obj("kind" to "web", "url" to url, "title" to u.host, "about" to "", "siteName" to u.host, "avatar" to "")
    val html = runCatching {
        (u.openConnection() as HttpURLConnection).run {
            connectTimeout = 5000; readTimeout = 5000; instanceFollowRedirects = true
            setRequestProperty("User-Agent", "QilinLinkPreview/1.0")
            if (responseCode !in 200..299) error("status $responseCode")
            inputStream.use { String(it.readNBytes(256 * 1024), Charsets.UTF_8) }
        }
    }.getOrElse { fail(422, "unfurl-failed", "无法读取链接") }
    fun meta(p: String) = Regex("<meta[^>]+(?:property|name)=[\"']$p[\"'][^>]*content=[\"']([^\"']*)", RegexOption.IGNORE_CASE)
        .find(html)?.groupValues?.get(1)?.trim().orEmpty()
    val title = meta("og:title").ifEmpty { Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim().orEmpty() }
    return obj("kind" to "web", "url" to url, "title" to title, "about" to meta("og:description").ifEmpty { meta("description") },
        "siteName" to meta("og:site_name").ifEmpty { u.host }, "avatar" to meta("og:image"))
}

fun miscRoutes() {
    route("POST", "/v1/storage/slots") { c ->
        val me = c.me
        val size = c.body.optLong("size", -1)
        if (size <= 0 || size > (2L shl 30)) fail(400, "bad-size", "文件大小无效")
        val convRaw = c.s("chatId").ifEmpty { c.s("peer") }
        val parent = c.s("parentId")
        if (parent.isNotEmpty() && Store.objects[parent]?.ownerId != me.id) fail(404, "not-found", "原文件不存在")
        val o = newObject(me, size, c.s("mime").ifEmpty { "application/octet-stream" }, c.s("name"), c.s("role").ifEmpty { "full" },
            if (c.s("visibility") == "public" || c.s("role") == "avatar") "public" else "private", parent,
            if (convRaw.isEmpty()) "" else Store.conv(me.id, convRaw), c.body.optLong("durationMs", 0))
        if (parent.isNotEmpty()) Store.objects[parent]?.thumbId = o.id
        c.status = 201
        obj("id" to o.id, "putUrl" to urlOf(o), "getUrl" to urlOf(o), "pool" to o.pool)
    }
    route("PUT", "/v1/storage/objects/{id}/bytes") { c ->
        val o = Store.objects[c.p("id")] ?: fail(404, "not-found")
        if (o.bytes != null) fail(409, "exists", "已上传")
        if (c.raw.size > o.size) fail(413, "too-large", "超过申请的大小")
        o.bytes = c.raw
        c.status = 201
        obj("id" to o.id, "size" to c.raw.size)
    }
    route("GET", "/v1/storage/objects/{id}/bytes") { c ->
        val o = Store.objects[c.p("id")]?.takeIf { it.bytes != null } ?: fail(404, "not-found")
        if (o.visibility != "public") c.me
        Bytes(o.bytes!!, o.mime)
    }
    route("POST", "/v1/storage/objects/{id}/process") { c ->
        val me = c.me
        val o = Store.objects[c.p("id")]?.takeIf { it.ownerId == me.id && it.bytes != null } ?: fail(404, "not-found")
        if (o.thumbId.isNotEmpty()) return@route obj("thumbObjectId" to o.thumbId)
        val t = thumbnail(o.bytes!!) ?: fail(415, "unsupported", "无法生成缩略图")
        val th = newObject(me, t.size.toLong(), "image/jpeg", "thumb.jpg", "thumb", o.visibility, o.id, o.conv, 0)
        th.bytes = t; o.thumbId = th.id
        obj("thumbObjectId" to th.id)
    }
    route("GET", "/v1/storage/objects") { c ->
        val me = c.me; val pool = c.q("pool").ifEmpty { "paid" }
        val mine = Store.objects.values.filter { it.ownerId == me.id && it.pool == pool && it.bytes != null }
        val zone = java.time.ZoneOffset.UTC
        fun date(o: StoredObject) = java.time.Instant.ofEpochMilli(o.createdAt).atZone(zone).toLocalDate()
        val files = mine.filter { it.role == "full" }.filter { o ->
            val d = date(o)
            (c.q("kind").isEmpty() || kindOf(o.mime) == c.q("kind")) &&
                (c.q("year").isEmpty() || d.year.toString() == c.q("year")) && (c.q("month").isEmpty() || d.monthValue.toString() == c.q("month").trimStart('0')) &&
                (c.q("day").isEmpty() || d.dayOfMonth.toString() == c.q("day").trimStart('0'))
        }.reversed()
        val off = c.qi("offset", 0); val lim = c.qi("limit", 50)
        val storage = obj("paidActive" to me.vip, "quota" to quotaOf(me), "used" to usedBy(me, pool))
        obj("paidActive" to me.vip, "pool" to pool, "quota" to quotaOf(me), "used" to usedBy(me, pool), "storage" to storage,
            "objects" to arr(mine.map { obj("id" to it.id, "pool" to it.pool, "role" to it.role, "size" to it.size) }),
            "files" to arr(files.drop(off).take(lim).map {
                obj("id" to it.id, "kind" to kindOf(it.mime), "size" to it.size, "mime" to it.mime, "name" to it.name,
                    "createdAt" to iso(it.createdAt), "thumbObjectId" to it.thumbId, "durationMs" to it.durationMs)
            }), "years" to arr(mine.map { date(it).year }.toSortedSet().reversed()), "hasMore" to (files.size > off + lim))
    }
    route("DELETE", "/v1/storage/objects/{id}") { c ->
        val me = c.me
        val o = Store.objects[c.p("id")]?.takeIf { it.ownerId == me.id } ?: fail(404, "not-found")
        Store.objects.remove(o.id); Store.objects.remove(o.thumbId)
        obj("ok" to true)
    }

    route("GET", "/v1/vip/me") { c ->
        val u = c.me
        obj("planKey" to u.plan(), "title" to (Store.plans.firstOrNull { it.key == u.plan() }?.title ?: "免费"), "status" to "active",
            "currentPeriodEnd" to if (u.vip) iso(u.planEnd) else null, "vip" to u.vip, "vpnTier" to if (u.vip) "vip" else "public")
    }
    route("GET", "/v1/vip/plans") { c -> c.me; obj("plans" to arr(Store.plans.map { it.json() })) }
    route("GET", "/v1/vip/orders") { c ->
        val mine = Store.orders.values.filter { it.userId == c.me.id }.reversed()
        val off = c.qi("offset", 0); val lim = c.qi("limit", 30)
        obj("orders" to arr(mine.drop(off).take(lim).map { it.json() }), "hasMore" to (mine.size > off + lim))
    }
    route("POST", "/v1/vip/checkout") { c ->
        val me = c.me
        val plan = Store.plans.firstOrNull { it.key == c.s("planKey") } ?: fail(400, "bad-plan", "套餐不存在")
        val months = c.body.optInt("months", 0)
        if (months !in listOf(1, 3, 6, 12)) fail(400, "bad-months", "购买时长无效")
        val cur = c.s("payCurrency").lowercase()
        if (cur !in payCurrencies) fail(400, "invoice-failed", "本地结算只支持 USDT")
        val cents = plan.cents * months
        if (cents <= 0) fail(400, "bad-amount")
        val o = Order("ord-" + Store.nextId(), me.id, plan.key, months, cents, cur, "%d.%02d".format(cents / 100, cents % 100), Store.mockOrders)
        Store.orders[o.id] = o
        c.status = 201
        o.json()
    }
    route("GET", "/v1/vip/orders/{id}") { c ->
        val o = Store.orders[c.p("id")]?.takeIf { it.userId == c.me.id } ?: fail(404, "not-found", "订单不存在")
        if (o.status == "waiting" && o.expireAt < now()) o.status = "expired"
        o.json()
    }
    // Payment is confirmed only by the billing side (the test-only call below); the client cannot mark an order paid.
    route("POST", "/v1/vip/orders/{id}/simulate-pay") { c ->
        Store.orders[c.p("id")]?.takeIf { it.userId == c.me.id } ?: fail(404, "not-found", "订单不存在")
        fail(403, "forbidden", "")
    }
    route("POST", "/v1/test/orders/{id}/paid") { c ->
        requireTestSecret(c)
        val o = Store.orders[c.p("id")] ?: fail(404, "not-found")
        if (o.status != "paid") activate(o)
        o.json()
    }
    route("POST", "/v1/test/mock-orders") { c -> requireTestSecret(c); Store.mockOrders = c.body.optBoolean("on"); obj("on" to Store.mockOrders) }
    // An account made elsewhere without a bound email: the app then asks for one (profileIncomplete).
    route("POST", "/v1/test/users/{id}/incomplete") { c ->
        requireTestSecret(c)
        (Store.users[c.p("id").toLongOrNull()] ?: fail(404, "not-found")).profileIncomplete = true
        obj("ok" to true)
    }
    route("POST", "/v1/test/system-message") { c ->
        requireTestSecret(c)
        val m = obj("id" to "sys-${Store.nextId()}", "author" to c.s("author").ifEmpty { "Qilin" }, "body" to c.s("body"), "createdAt" to iso())
        Store.systemMessages += m
        m
    }
    route("POST", "/v1/test/proxy-nodes") { c ->
        requireTestSecret(c)
        val list = c.body.optJSONArray("nodes") ?: fail(400, "bad-nodes")
        Store.proxyNodes.clear()
        for (i in 0 until list.length()) Store.proxyNodes += list.getJSONObject(i)
        obj("count" to Store.proxyNodes.size)
    }
    route("POST", "/v1/test/app-update") { c -> requireTestSecret(c); Store.appUpdate = c.body; c.body }
    route("GET", "/downloads/android/latest.json") { _ -> Store.appUpdate ?: fail(404, "not-found") }

    route("GET", "/v1/proxy/nodes") { c ->
        val me = c.me; val tier = c.q("tier").ifEmpty { "public" }
        if (tier == "vip" && !me.vip) fail(403, "forbidden", "需要会员")
        obj("nodes" to arr(Store.proxyNodes.filter { it.optString("tier", "public") == tier || tier == "vip" }.map {
            obj("id" to it.optString("id"), "name" to it.optString("name"), "type" to it.optString("type"), "url" to it.optString("url"))
        }))
    }
    route("POST", "/v1/reports") { c ->
        val me = c.me
        if (c.s("targetType") !in setOf("message", "channel", "group", "user") || c.s("targetId").isEmpty()) fail(400, "bad-target", "举报对象无效")
        if (c.s("note").length > 500 || c.s("snapshot").length > 4000) fail(400, "too-long", "内容过长")
        val att = c.body.optJSONArray("attachments")
        if ((att?.length() ?: 0) > 3) fail(400, "too-many", "最多 3 张图片")
        val same = Store.reports.firstOrNull { it.getLong("by") == me.id && it.getString("targetType") == c.s("targetType") &&
            it.getString("targetId") == c.s("targetId") }
        if (same != null) { same.put("reason", c.s("reason")).put("note", c.s("note")); return@route obj("merged" to true) }
        Store.reports += JSONObject(c.body.toString()).put("by", me.id).put("at", iso())
        c.status = 201
        obj("merged" to false)
    }
    route("POST", "/v1/feedback") { c ->
        val me = c.me
        if (c.s("text").isEmpty() || c.s("text").length > 2000) fail(400, "bad-text", "请填写 1–2000 字")
        Store.feedback += obj("by" to me.id, "text" to c.s("text"), "at" to iso())
        c.status = 201
        obj("ok" to true)
    }
    route("GET", "/v1/config") { _ -> obj("maxAccounts" to 5) }
    route("GET", "/v1/route") { c ->
        val me = c.me
        if (c.q("chatroom").isNotEmpty()) return@route chatroomJson(Store.chatrooms[c.q("chatroom")] ?: fail(404, "not-found", "聊天室不存在"), me.id)
        routeTarget(me.id, c.q("ref").trim())
    }
    route("POST", "/v1/links/unfurl") { c ->
        val me = c.me; val url = c.s("url")
        val path = runCatching { URI(url).path }.getOrNull().orEmpty()
        Regex("^/gi/([0-9a-f]+)$").find(path)?.let { m ->
            val g = Store.groups.values.firstOrNull { it.invites.containsKey(m.groupValues[1]) } ?: fail(404, "not-found", "邀请无效")
            return@route obj("kind" to "group-invite", "url" to url, "title" to g.title, "about" to g.about, "avatar" to g.avatar, "groupId" to g.key,
                "memberCount" to g.members.size, "isPublic" to g.isPublic, "siteName" to "Qilin")
        }
        Regex("^/i/([0-9a-f]+)$").find(path)?.let { m ->
            val ch = Store.channels.values.firstOrNull { it.invites.containsKey(m.groupValues[1]) } ?: fail(404, "not-found", "邀请无效")
            return@route obj("kind" to "channel-invite", "url" to url, "title" to ch.title, "about" to ch.about, "avatar" to ch.avatar,
                "channelId" to ch.id, "subscriberCount" to ch.subscribers.size, "isPublic" to (ch.visibility == "public"), "siteName" to "Qilin")
        }
        me.id
        unfurlWeb(url)
    }
}
