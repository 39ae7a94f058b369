package im.qilin.app.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

private suspend fun recordChannelViews(
    ids: List<String>,
    repository: ChatRepository,
    channelId: String
): Map<String, Int> {
    // With no ids or no stored session, this returns an empty map without sending a request.
    if (ids.isEmpty()) return emptyMap()
    val session = repository.store.getSession() ?: return emptyMap()
    val encoded = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
    val arr = JSONArray()
    // Only the first 100 ids are sent, so later ids get no count back.
    ids.take(100).forEach { arr.put(it) }
    // Any thrown error, non-ok status or unparsable body yields an empty map.
    return runCatching {
        repository.api.request(
            "POST",
            "/v1/channels/$encoded/views",
            JSONObject().put("ids", arr).put("increment", true).toString(),
            session.token
        )
    }.getOrNull()?.takeIf { it.ok }?.let { res ->
        runCatching { JSONObject(res.body).optJSONObject("views") }.getOrNull()
    }?.let { v ->
        val out = HashMap<String, Int>()
        val it = v.keys()
        while (it.hasNext()) {
            val key = it.next()
            // Counts are floored at 1, so a zero, negative or non-numeric value comes back as 1.
            out[key] = v.optInt(key, 0).coerceAtLeast(1)
        }
        out
    } ?: emptyMap()
}
