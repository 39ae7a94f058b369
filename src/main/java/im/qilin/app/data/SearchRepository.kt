/*
 * Searches conversations in two ways. Locally, it matches the cached dialogs from
 * DialogRepository. Remotely, it calls the /v1/search and /v1/chatrooms endpoints and turns each
 * JSON hit into a DialogDto. localSearch returns its matches plus identity keys for all cached
 * dialogs, and remoteSearch takes a knownIds set of that same key form. uniqueRemote then drops
 * remote hits that share a key with that set or with an earlier hit. Both remote calls need the
 * session token, and any network, status or parse failure ends in an empty result (null for
 * chatrooms).
 */
package im.qilin.app.data

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 搜索：本地搜索（已缓存会话）+ 远程搜索（用户/群/频道，分页）。
 * 远程结果映射为 [DialogDto]。
 */
class SearchRepository(
    private val api: ApiClient,
    private val store: SessionStore,
    private val dialogs: DialogRepository,
) {

    /**
     * knownIds covers every cached dialog, not only the hits, so a cached conversation that did
     * not match the query still counts as known.
     */
    data class LocalSearch(val hits: List<DialogDto> = emptyList(), val knownIds: Set<String> = emptySet())

    /** 在已缓存的会话里匹配关键词。 */
    suspend fun localSearch(query: String): LocalSearch = withContext(Dispatchers.IO) {
        val q = query.trim()
        if (q.isEmpty()) return@withContext LocalSearch()
        /**
         * A failed cache load is treated as an empty cache instead of propagating the exception.
         */
        val all = runCatching { dialogs.loadCached() }.getOrElse { emptyList() }
        val hits = filterSearchDialogs(all, q)
        /**
         * Keys come from searchIdentityKeys, so one dialog can add its raw id, a "group:" key and
         * a "user:" key.
         */
        val known = all.flatMap { searchIdentityKeys(it) }.filter { it.isNotBlank() }.toSet()
        LocalSearch(hits, known)
    }

    /** 远程搜索结果（用户/群/频道 + 分页）。 */
    data class RemoteSearch(
        val users: List<DialogDto> = emptyList(),
        val groups: List<DialogDto> = emptyList(),
        val channels: List<DialogDto> = emptyList(),
        val userCount: Int = 0,
        val groupCount: Int = 0,
        val channelCount: Int = 0,
        val moreUsers: Boolean = false,
        val moreGroups: Boolean = false,
        val moreChannels: Boolean = false,
    ) {
        val hasMore: Boolean get() = moreUsers || moreGroups || moreChannels
    }

    /**
     * Each section pages independently, and negative offsets are clamped to 0. A blank query,
     * missing token, thrown request, non-ok status or unparsable body all yield an empty
     * RemoteSearch.
     */
    suspend fun remoteSearch(
        query: String,
        knownIds: Set<String>,
        userOffset: Int = 0,
        groupOffset: Int = 0,
        channelOffset: Int = 0,
    ): RemoteSearch = withContext(Dispatchers.IO) {
        val q = query.trim()
        val token = store.session?.token
        if (q.isEmpty() || token.isNullOrBlank()) return@withContext RemoteSearch()
        val path =
            "/v1/search?q=${URLEncoder.encode(q, "UTF-8")}" +
                "&limit=20&userOffset=${userOffset.coerceAtLeast(0)}" +
                "&groupOffset=${groupOffset.coerceAtLeast(0)}" +
                "&channelOffset=${channelOffset.coerceAtLeast(0)}"
        val res = runCatching { api.request("GET", path, token = token) }.getOrNull() ?: return@withContext RemoteSearch()
        if (!res.ok) return@withContext RemoteSearch()
        val j = runCatching { JSONObject(res.body) }.getOrNull() ?: return@withContext RemoteSearch()
        val more = j.optJSONObject("more")
        // 精确匹配只在第一页返回
        val exact = if (userOffset == 0 && groupOffset == 0 && channelOffset == 0)
            // Exact hits are parsed with a blank fallback kind, so each row's own "kind" decides
            // which section it joins. A row whose kind is not chat, group or channel is dropped
            // below.
            parseHits(j.optJSONArray("exact"), "") else emptyList()
        val users = parseHits(j.optJSONArray("users"), "chat")
        val groups = parseHits(j.optJSONArray("groups"), "group")
        val channels = parseHits(j.optJSONArray("channels"), "channel")
        // Exact hits are appended after the section's own hits, so when both carry the same
        // identity, uniqueRemote keeps the section copy.
        val usersOut = uniqueRemote(users + exact.filter { it.kind == "chat" }, knownIds)
        val groupOut = uniqueRemote(groups + exact.filter { it.kind == "group" }, knownIds)
        val channelOut = uniqueRemote(channels + exact.filter { it.kind == "channel" }, knownIds)
        // The counts are the raw page sizes before dedup and exclude exact hits, so userCount can
        // be larger than users.size.
        RemoteSearch(
            users = usersOut, groups = groupOut, channels = channelOut,
            userCount = users.size, groupCount = groups.size, channelCount = channels.size,
            moreUsers = more?.optBoolean("users") == true,
            moreGroups = more?.optBoolean("groups") == true,
            moreChannels = more?.optBoolean("channels") == true,
        )
    }

    /**
     * kind is only a fallback for rows without a "kind" field; array entries that are not objects
     * are skipped.
     */
    private fun parseHits(arr: JSONArray?, kind: String): List<DialogDto> {
        if (arr == null) return emptyList()
        val out = ArrayList<DialogDto>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val rowKind = o.optString("kind").ifBlank { kind }
            // Blank, "0" and the literal "null" (what JSONObject.NULL prints) all become "". For
            // example, numId 0 becomes "" and 12345 becomes "12345".
            val numId = o.opt("numId")?.toString()?.takeIf { it.isNotBlank() && it != "0" && it != "null" }.orEmpty()
            val ownerId = o.opt("ownerId")?.toString()?.takeIf { it.isNotBlank() && it != "0" && it != "null" }.orEmpty()
            val id = o.optString("id").ifBlank { o.optString("jid") }
            // peer prefers jid, then peer. If both are blank, chat rows reuse id, so a row from
            // the users array keeps id as peer even when it declares kind "group".
            val peer = o.optString("jid").ifBlank { o.optString("peer") }.ifBlank {
                when {
                    rowKind == "chat" -> id
                    kind == "chat" -> id
                    else -> ""
                }
            }
            val title = o.optString("title").ifBlank { o.optString("displayName") }
            val normalizedKind = rowKind.ifBlank { kind }
            val resultText = searchHitSubtitle(o, normalizedKind)
            out.add(
                DialogDto(
                    id = id,
                    title = title,
                    kind = normalizedKind,
                    peer = peer,
                    last = resultText,
                    isPublic = o.has("public") && o.optBoolean("public", false),
                    // publicId：公开 id，空则取 username
                    handle = o.optString("publicId").ifBlank { o.optString("username") },
                    numId = numId,
                    about = o.optString("about").ifBlank { o.optString("bio") },
                    memberCount = o.optInt("memberCount", 0),
                    subscriberCount = o.optInt("subscriberCount", 0),
                    ownerId = ownerId,
                    joined = if (o.has("joined")) o.optBoolean("joined", false) else null,
                ),
            )
        }
        return out
    }

    private fun searchHitSubtitle(o: JSONObject, kind: String): String {
        if (kind == "group") return "${o.optInt("memberCount", 0)}成员"
        if (kind == "channel") return "${o.optInt("subscriberCount", 0)}订阅"
        val handle = o.optString("publicId").ifBlank { o.optString("username") }
        if (handle.isNotBlank()) return "@$handle"
        if (o.optBoolean("friend", false)) return "已是好友"
        val bio = o.optString("bio").ifBlank { o.optString("about") }
        if (bio.isNotBlank()) return bio
        return "用户"
    }

    /**
     * A null nextOffset means there is no further page.
     */
    data class ChatroomSearchPage(val rows: List<DialogDto>, val nextOffset: Int?)

    /** 聊天室搜索（/v1/chatrooms?q=），请求失败或未登录 → null。 */
    suspend fun searchChatrooms(query: String, offset: Int): ChatroomSearchPage? = withContext(Dispatchers.IO) {
        /**
         * A missing token returns null, while a blank query returns an empty page.
         */
        val token = store.session?.token ?: return@withContext null
        val q = query.trim()
        if (q.isBlank()) return@withContext ChatroomSearchPage(emptyList(), null)
        /**
         * The query is truncated to at most 100 code points without splitting surrogate pairs. For
         * example, 150 emoji keep the first 100, which is 200 UTF-16 chars.
         */
        val capped = q.substring(0, q.offsetByCodePoints(0, q.codePointCount(0, q.length).coerceAtMost(100)))
        val encoded = URLEncoder.encode(capped, "UTF-8")
        runCatching {
            // The request asks for 21 rows but only 20 are kept; the 21st only signals that
            // another page exists. The offset is not clamped.
            val res = api.request("GET", "/v1/chatrooms?q=$encoded&limit=21&offset=$offset", token = token)
            // This return leaves the whole function with null, not just the runCatching block.
            if (!res.ok) return@withContext null
            // getJSONArray throws if "rooms" is missing; runCatching turns that into null.
            val arr = JSONObject(res.body).getJSONArray("rooms")
            val rows = ArrayList<DialogDto>()
            for (i in 0 until minOf(20, arr.length())) {
                val o = arr.optJSONObject(i) ?: continue
                val r = ChatroomWire.parse(o) ?: continue
                rows.add(
                    DialogDto(
                        id = r.jid, title = r.title, kind = "chatroom", peer = r.jid,
                        last = r.topic.ifBlank { r.about.ifBlank { "自由进出" } },
                        isPublic = true, avatar = r.avatar, handle = r.publicId, numId = r.numId,
                    ),
                )
            }
            // For example, offset 40 with 21 rooms returned gives a next offset of 60, while 20 or
            // fewer gives null. Rows skipped during parsing still count toward this test.
            ChatroomSearchPage(rows, if (arr.length() > 20) offset + 20 else null)
        }.getOrNull()
    }
}


/** Stable identities for dedup. */
fun searchIdentityKeys(row: DialogDto): Set<String> {
    val keys = mutableSetOf<String>()
    if (row.id.isNotBlank()) {
        keys += row.id
    }
    groupIdKey(row)?.let { keys += "group:$it" }
    userBareKey(row)?.let { keys += "user:$it" }
    return keys
}

private fun groupIdKey(row: DialogDto): String? {
    for (raw in listOf(row.id, row.peer)) {
        val candidate = raw.substringBefore("/").trim()
        if (!candidate.startsWith("group-") && !candidate.contains("@conference.")) {
            continue
        }
        var id = candidate
        if (id.startsWith("group-")) {
            id = id.removePrefix("group-")
        }
        if (id.contains("@")) {
            id = id.substringBefore("@")
        }
        if (id.isNotBlank() && !id.contains("/")) {
            return id
        }
    }
    return null
}

private fun userBareKey(row: DialogDto): String? {
    // Only direct-chat-like rows get a user key; groups, channels, chatrooms and system rows never
    // do.
    if (row.kind == "group" || row.kind == "channel" || row.kind == "chatroom" || row.system) {
        return null
    }
    // Falls back to id when peer is blank and lowercases the result, so "Ab@Host/res" gives
    // "ab@host". Bare ids without "@" yield no key.
    val bare = (row.peer.ifBlank { row.id }).substringBefore("/").trim().lowercase()
    return if (bare.contains("@") && !bare.contains("@conference.")) bare else null
}

/** Local search over title, last message, handle and numeric id. */
fun filterSearchDialogs(dialogs: List<DialogDto>, query: String): List<DialogDto> {
    val q = query.trim()
    if (q.isEmpty()) {
        return emptyList()
    }
    // Title, last message and handle match case-insensitively. numId is a plain substring match
    // that applies only when numId is non-blank.
    return dialogs.filter { d ->
        d.title.contains(q, ignoreCase = true) ||
            d.last.contains(q, ignoreCase = true) ||
            d.handle.contains(q, ignoreCase = true) ||
            (d.numId.isNotBlank() && d.numId.contains(q))
    }
}

/**
 * Keeps the first occurrence in list order. Rows with a blank id are dropped, and so is any row
 * sharing a key with knownIds or with a row already kept. Keys of dropped rows are not added to
 * seen.
 */
internal fun uniqueRemote(items: List<DialogDto>, knownIds: Set<String>): List<DialogDto> {
    val seen = mutableSetOf<String>()
    val result = mutableListOf<DialogDto>()
    for (item in items) {
        val rowKeys = searchIdentityKeys(item)
        if (item.id.isBlank()) {
            continue
        }
        if (rowKeys.any { it in knownIds || it in seen }) {
            continue
        }
        seen += rowKeys
        result += item
    }
    return result
}
