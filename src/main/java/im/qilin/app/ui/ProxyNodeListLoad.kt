package im.qilin.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ProxyNode
import im.qilin.app.data.VipMe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches the node list of kind ("free" or "vip", the server tiers "public" and "vip"), shows and
 * caches it, then measures every node's delay. A 403 for the VIP tier sends the user to the VIP
 * page. A result that arrives after the user switched tabs is dropped, and delays from an older
 * test round (testGeneration) are ignored. A failed or empty fetch keeps the cached list.
 */
internal suspend fun proxyNodeListLoad(
    onVip: () -> Unit,
    account: AccountRepository,
    prefs: SharedPreferences,
    nodes: MutableState<List<ProxyNode>>,
    delays: MutableState<Map<String, Long>>,
    scope: CoroutineScope,
    testGeneration: MutableState<Int>,
    ctx: Context,
    freeTab: MutableState<Boolean>,
    kind: String,
) {
    val tier = if (kind == "vip") "vip" else "public"
    val (list, refused) = withContext(Dispatchers.IO) { account.proxyNodes(tier) }
    if (freeTab.value != (kind == "free")) return
    if (refused) {
        if (kind == "vip") onVip()
        return
    }
    if (list.isEmpty()) return
    nodes.value = list
    saveCached(prefs, kind, list)
    testGeneration.value += 1
    val generation = testGeneration.value
    // Delays of nodes no longer listed are dropped.
    delays.value = delays.value.filterKeys { id -> list.any { it.id == id } }
    for (node in list) {
        scope.launch {
            val ms = proxyDelayMillis(ctx, node)
            if (testGeneration.value == generation && freeTab.value == (kind == "free")) {
                delays.value = delays.value + (node.id to ms)
                saveDelays(prefs, kind, delays.value)
            }
        }
    }
}

/** The cached node list of kind, empty when none or unreadable. */
internal fun loadCached(prefs: SharedPreferences, kind: String): List<ProxyNode> = runCatching {
    val arr = JSONArray(prefs.getString("nodes_$kind", null) ?: return emptyList())
    List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        ProxyNode(o.optString("id"), o.optString("name"), o.optString("type"), o.optString("url"))
    }
}.getOrDefault(emptyList())

/** The cached delays (ms by node id) of kind. */
internal fun loadDelays(prefs: SharedPreferences, kind: String): Map<String, Long> = runCatching {
    val o = JSONObject(prefs.getString("delays_$kind", null) ?: return emptyMap())
    o.keys().asSequence().associateWith { o.getLong(it) }
}.getOrDefault(emptyMap())

private fun saveCached(prefs: SharedPreferences, kind: String, list: List<ProxyNode>) {
    val arr = JSONArray()
    list.forEach { arr.put(JSONObject().put("id", it.id).put("name", it.name).put("type", it.type).put("url", it.url)) }
    prefs.edit().putString("nodes_$kind", arr.toString()).apply()
}

private fun saveDelays(prefs: SharedPreferences, kind: String, delays: Map<String, Long>) {
    val o = JSONObject()
    delays.forEach { (id, ms) -> o.put(id, ms) }
    prefs.edit().putString("delays_$kind", o.toString()).apply()
}

/** Whether this membership may use the VIP nodes; an unknown (null) state may not. */
internal fun allowsVip(me: VipMe?): Boolean = me != null && (me.vip || me.vpnTier == "vip")

/** Place names and codes that node names carry, with their ISO region code. */
private val NodeRegions = listOf(
    "香港" to "HK", "台湾" to "TW", "日本" to "JP", "韩国" to "KR", "新加坡" to "SG", "美国" to "US",
    "英国" to "GB", "德国" to "DE", "法国" to "FR", "荷兰" to "NL", "加拿大" to "CA", "澳大利亚" to "AU",
    "俄罗斯" to "RU", "印度" to "IN", "土耳其" to "TR", "越南" to "VN", "泰国" to "TH", "马来西亚" to "MY",
    "菲律宾" to "PH", "印尼" to "ID", "巴西" to "BR", "阿根廷" to "AR",
)

/**
 * Flag emoji (with a trailing space) for the region a node name names, by Chinese place name or
 * a two-letter code as its own word ("HK 01", "us-west"); "" when none is found.
 */
internal fun flagOf(name: String): String {
    val code = NodeRegions.firstOrNull { name.contains(it.first) }?.second
        ?: Regex("(?i)(?<![A-Za-z])([A-Z]{2})(?![A-Za-z])").findAll(name)
            .map { it.value.uppercase() }
            .firstOrNull { c -> NodeRegions.any { it.second == c } || c == "UK" }
            ?.let { if (it == "UK") "GB" else it }
        ?: return ""
    val flag = code.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    return "$flag "
}

/** Delay colour: green under 200 ms, amber under 500 ms, red above or when it failed (≤0). */
internal fun delayColor(delay: Long): Color = when {
    delay <= 0L -> Color(0xFFE53935)
    delay < 200L -> Color(0xFF35C759)
    delay < 500L -> Color(0xFFF5A623)
    else -> Color(0xFFE53935)
}
