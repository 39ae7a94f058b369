// Small working replacement of Qilin's REST server for local runs and tests: HTTP plumbing, routing, start-up.
package qilin.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors

/** A failure answered as `{error, message}` with [status]. */
class ApiError(val status: Int, val code: String, message: String) : Exception(message)

fun fail(status: Int, code: String, message: String = code): Nothing = throw ApiError(status, code, message)

/** Raw bytes answered with their content type (storage downloads, app-update manifest). */
class Bytes(val data: ByteArray, val mime: String)

private val isoFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** Fixed-width ISO-8601 UTC time, so the client's string comparisons order correctly. */
fun iso(ms: Long = System.currentTimeMillis()): String = isoFmt.format(Instant.ofEpochMilli(ms))

fun now() = System.currentTimeMillis()

fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().also { o -> kv.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) } }

fun arr(items: Iterable<Any?>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }

fun dec(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)

/** One request: path parameters, query, JSON body and the caller's session. */
class Call(val ex: HttpExchange, val params: Map<String, String>, val query: Map<String, String>, val raw: ByteArray) {
    var status = 200
    val body: JSONObject by lazy { runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrDefault(JSONObject()) }
    val session: Session? by lazy {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val s = Store.sessions.values.firstOrNull { it.token == token && token.isNotEmpty() }
        // A session unused for longer than the account's sessionInactiveDays ends.
        val days = s?.let { Store.users[it.userId] }?.inactiveDays ?: 0
        if (s != null && s.lastSeenAt < now() - days * 86_400_000L) Store.sessions.remove(s.sid)
        s?.takeIf { Store.sessions.containsKey(it.sid) }?.also { it.lastSeenAt = now() }
    }
    val me: User get() = session?.let { Store.users[it.userId] } ?: fail(401, "unauthorized")
    val ip: String get() = ex.remoteAddress.address.hostAddress
    fun p(name: String) = params.getValue(name)
    fun q(name: String) = query[name].orEmpty()
    fun qi(name: String, def: Int) = query[name]?.toIntOrNull() ?: def
    fun s(name: String) = body.optString(name).trim()
}

private class Route(val method: String, val parts: List<String>, val handler: (Call) -> Any?)

private val routes = mutableListOf<Route>()

/** Registers [handler] for [method] and a path pattern whose `{name}` segments match any one segment. */
fun route(method: String, pattern: String, handler: (Call) -> Any?) {
    routes += Route(method, pattern.trim('/').split('/'), handler)
}

private fun match(r: Route, segs: List<String>): Map<String, String>? {
    if (r.parts.size != segs.size) return null
    val out = HashMap<String, String>()
    for (i in segs.indices) {
        val p = r.parts[i]
        if (p.startsWith("{")) out[p.trim('{', '}')] = dec(segs[i]) else if (p != segs[i]) return null
    }
    return out
}

private fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { kv ->
        dec(kv.substringBefore('=')) to dec(kv.substringAfter('=', ""))
    }

private fun handle(ex: HttpExchange) {
    var status: Int
    var out: ByteArray
    var mime = "application/json; charset=utf-8"
    try {
        val segs = ex.requestURI.rawPath.trim('/').split('/')
        val method = ex.requestMethod.uppercase()
        val found = routes.firstNotNullOfOrNull { r -> if (r.method == method) match(r, segs)?.let { r to it } else null }
        val (r, params) = found ?: if (routes.any { match(it, segs) != null }) fail(405, "method-not-allowed") else fail(404, "not-found")
        val call = Call(ex, params, parseQuery(ex.requestURI.rawQuery), ex.requestBody.readBytes())
        val result = synchronized(Store) { r.handler(call) }
        status = call.status
        when (result) {
            is Bytes -> { out = result.data; mime = result.mime }
            is JSONObject -> out = result.toString().toByteArray()
            else -> out = "{\"ok\":true}".toByteArray()
        }
    } catch (e: ApiError) {
        status = e.status
        out = obj("error" to e.code, "message" to e.message).toString().toByteArray()
    } catch (e: Exception) {
        e.printStackTrace()
        status = 500
        out = obj("error" to "internal", "message" to e.toString()).toString().toByteArray()
    }
    ex.responseHeaders.set("Content-Type", mime)
    ex.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
    ex.responseBody.use { it.write(out) }
}

fun main(args: Array<String>) {
    val opts = args.toList().windowed(2, 2, true).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val port = (opts["port"] ?: System.getenv("QILIN_PORT") ?: "8380").toInt()
    Store.baseUrl = opts["base-url"] ?: "http://127.0.0.1:$port"
    Store.testSecret = opts["test-secret"] ?: System.getenv("QILIN_TEST_SECRET").orEmpty()
    Xmpp.prosodyCfg = opts["prosody-config"] ?: System.getenv("QILIN_PROSODY_CONFIG").orEmpty()
    Xmpp.enabled = Xmpp.prosodyCfg.isNotEmpty()
    authRoutes(); socialRoutes(); roomRoutes(); miscRoutes()
    Store.seed()
    if (Xmpp.enabled) Xmpp.start()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
    server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    server.executor = Executors.newFixedThreadPool(8)
    server.start()
    println("qilin stub server on 127.0.0.1:$port (xmpp side effects: ${Xmpp.enabled})")
}
